package com.lanrerel.util;

/**
 * Carries an exception raised while iterating out of an Iterator or Enumeration, whose methods
 * cannot throw checked exceptions.
 */
public class IterationException extends RuntimeException
{
	private static final long serialVersionUID = 1L;

	public IterationException(Throwable cause)
	{
		super(cause);
	}
}
