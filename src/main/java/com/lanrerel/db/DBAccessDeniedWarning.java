package com.lanrerel.db;

import com.lanrerel.util.WarningOnly;

/**
 * Subclass of DBVetoException that is used to prevent database actions
 * from being initialized.
 * 
 * <p>
 * Why not a simple unchecked exception?
 * <ul>
 * <li>Database can choose to throw it only for certain methods</li>
 * <li>database actions can continue without the need to wrap each call with a
 * try block if more than 1 entry is processed. One entry is skipped if not
 * accessible but the iteration can continue.</li>
 * </ul>
 * </p>
 * 
 */
public class DBAccessDeniedWarning extends DBVetoException implements WarningOnly {

    private static final long serialVersionUID = -9174609678047914203L;

    /**
     * Both constructors only forward to DBVetoException. The WarningOnly marker is what lets
     * callers skip a denied entry and keep processing the rest.
     */
    public DBAccessDeniedWarning() {
        super();
    }

    public DBAccessDeniedWarning(String message) {
        super(message);
    }
}
