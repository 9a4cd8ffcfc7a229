/*
 * An unchecked exception tagged with the WarningOnly interface; each constructor passes its
 * message and cause straight to RuntimeException.
 */
package com.lanrerel.util;

/**
 * This is a generic purpose warning.
 * 
 */
public class GeneralWarning extends RuntimeException implements WarningOnly {
	private static final long serialVersionUID = -628275431257986834L;

	/**
	 * Leaves both message and cause null.
	 */
	public GeneralWarning() {

	}

	public GeneralWarning(String message, Throwable cause) {
		super(message, cause);
	}

	public GeneralWarning(String message) {
		super(message);
	}

	public GeneralWarning(Throwable cause) {
		super(cause);
	}
}
