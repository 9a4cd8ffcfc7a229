package com.lanrerel.db;

import com.lanrerel.util.WarningOnly;

/**
 * Is thrown for integrity warnings.
 */
public class IntegrityWarning extends DBVetoException implements WarningOnly {
    private static final long serialVersionUID = 8487981685763016707L;

	/**
	 * Constructs a new instance with the given human-readable
	 * message.
         * @param message the error message
	 */
	public IntegrityWarning(String message) {
		// The message is the only detail carried, so it should be readable by users.
		super(message);
	}

}
