package com.lanrerel.ooffice;

/**
 * OfficeException wraps lower level exceptions that occur in the office process
 * and external components.
 * 
 * This exception might not have a root cause exception, but rather an office
 * specific error message that leads to failing and therefore throwing of this
 * exception.
 *
 */
public class OfficeException extends Exception {

	private static final long serialVersionUID = 957483490593724778L;

	public OfficeException() {
	}

	/**
	 * For failures reported only as an office message, with no lower-level cause.
	 */
	public OfficeException(final String msg) {
		super(msg);
	}

	/**
	 * With only a cause, the message becomes cause.toString(), as Throwable defines.
	 */
	public OfficeException(final Throwable cause) {
		super(cause);
	}

	public OfficeException(final String msg, final Throwable cause) {
		super(msg, cause);
	}
}
