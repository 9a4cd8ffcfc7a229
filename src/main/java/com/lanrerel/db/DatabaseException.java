/*
 * Checked exception for database access failures, built on RemoteException so it fits remote call
 * signatures; constructors pass a message and cause through or derive the message.
 */
package com.lanrerel.db;

import java.rmi.RemoteException;

/**
 * Signals an error while accessing a database.
 * 
 */
public class DatabaseException extends RemoteException {

	private static final long serialVersionUID = -9140502633320194217L;

	public DatabaseException() {
		super();
	}

	public DatabaseException(String message) {
		super(message);
	}

	public DatabaseException(Throwable cause) {
		// A null cause throws NullPointerException here.
		super(cause.getMessage(), cause);
	}

	public DatabaseException(DBClassStore<?> store, Throwable cause) {
		// For example a store of entries of class Foo gives "store Foo: <cause message>".
		super("store " + store.getEntryClass().getName() + ": "
				+ cause.getMessage(), cause);
	}

	public DatabaseException(String message, Throwable cause) {
		super(message, cause);
	}
}
