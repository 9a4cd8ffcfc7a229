package com.lanrerel.util;

/**
 * This exception signals a format problem; optionally the content that could
 * not be formatted can be attached to it.
 */
public class FormatException extends Exception {
	private static final long serialVersionUID = -1514322501591901535L;

	/**
	 * Stays null unless set by a content constructor or the setter; the Throwable constructors
	 * never set it.
	 */
	Object formattedContent = null;

	public FormatException() {

	}

	/**
	 * A String argument binds to the message constructor instead, so attach string content through
	 * the two-argument form or setFormattedContent.
	 */
	public FormatException(Object content) {
		formattedContent = content;
	}

	/**
	 * Constructor taking a message argument.
	 * 
	 */
	public FormatException(String msg) {
		super(msg);
	}

	/**
	 * Constructor taking a message argument and the affected content.
	 * 
	 */
	public FormatException(String msg, Object content) {
		super(msg);
		formattedContent = content;
	}

	/**
	 * Constructor used to explicitly specify the parent throwable that caused
	 * this exception.
	 * 
	 * @param e
	 *            the parent
	 */
	public FormatException(Throwable e) {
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
	public FormatException(String msg, Throwable e) {
		super(msg, e);
	}

	public void setFormattedContent(Object content) {
		formattedContent = content;
	}

	public Object getFormattedContent() {
		return formattedContent;
	}
}
