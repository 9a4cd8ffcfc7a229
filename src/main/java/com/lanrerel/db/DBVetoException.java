/*
 * Database exception signalling a veto, which the store listener callbacks prepareDatabaseCall and
 * databaseUpdated may throw; every constructor passes straight through.
 */
package com.lanrerel.db;

public class DBVetoException extends DatabaseException {

	private static final long serialVersionUID = -8229259297953262208L;

	public DBVetoException() {
		super();
	}

	public DBVetoException(String message, Throwable cause) {
		super(message, cause);
	}

	public DBVetoException(String message) {
		super(message);
	}

	public DBVetoException(Throwable cause) {
		super(cause);
	}
}
