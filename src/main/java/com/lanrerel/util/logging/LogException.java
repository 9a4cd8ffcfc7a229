package com.lanrerel.util.logging;

/**
 * Thrown when a LogWriter fails to write an entry.
 */
public class LogException extends Exception
{
	private static final long serialVersionUID = 8046526130329614437L;

	public LogException(Throwable cause)
	{
		super(cause);
	}

	public LogException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
