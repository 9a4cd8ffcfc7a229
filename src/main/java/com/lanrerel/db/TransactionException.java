package com.lanrerel.db;

/**
 * Signals that a database transaction could not be begun, committed or aborted.
 */
public class TransactionException extends DatabaseException
{
	private static final long serialVersionUID = 2609128375524391786L;

	public TransactionException(String message)
	{
		super(message);
	}

	public TransactionException(Throwable cause)
	{
		super(cause);
	}
}
