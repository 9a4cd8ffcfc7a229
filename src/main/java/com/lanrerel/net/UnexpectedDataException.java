package com.lanrerel.net;

/**
 * Thrown when a server answers with data other than expected, e.g. an error code instead of a
 * document.
 */
public class UnexpectedDataException extends Exception
{
	private static final long serialVersionUID = 4409671392805271174L;

	public UnexpectedDataException(String message)
	{
		super(message);
	}
}
