package com.lanrerel.util;

/**
 * This exception should be thrown by methods to indicate that their content
 * (of the parameter that they use) is not supported. That way this exception
 * can be thrown e.g. when a set is passed to a method and this set contains an
 * unacceptable object.
 * 
 */
public class InconsistentContentException extends RuntimeException {
	private static final long serialVersionUID = -3642664667479442686L;
	/**
	 * Null unless passed to a content constructor or set later; the Throwable constructors leave
	 * it null.
	 */
	private Object obj = null;

	public InconsistentContentException() {

	}

	/**
	 * @param content
	 *            the inconsistent content
	 */
	public InconsistentContentException(Object content) {
		// A String argument selects the message constructor, and a Throwable second argument
		// selects the cause constructor; use setContent to attach either kind as content.
		obj = content;
	}

	/**
	 * Constructor taking a message argument.
	 * 
	 */
	public InconsistentContentException(String msg) {
		super(msg);
	}

	/**
	 * Constructor taking a message argument and the inconsistent content.
	 * 
	 */
	public InconsistentContentException(String msg, Object content) {
		super(msg);
		obj = content;
	}

	/**
	 * Constructor used to explicitly specify the parent throwable that caused
	 * this exception.
	 * 
	 * @param e
	 *            the parent
	 */
	public InconsistentContentException(Throwable e) {
		super(e);
	}

	/**
	 * Constructor used to explicitly specify the parent throwable that caused
	 * this exception.
	 * 
	 * @param msg
	 *            the message
	 * @param e
	 *            the parent
	 */
	public InconsistentContentException(String msg, Throwable e) {
		super(msg, e);
	}

	public void setContent(Object content) {
		obj = content;
	}

	public Object getContent() {
		return obj;
	}
}
