package com.lanrerel.util;

/**
 * Unchecked: a named resource (file, library, class path entry) could not be found.
 */
public class ResourceNotFoundException extends RuntimeException
{
	private static final long serialVersionUID = 1L;

	public ResourceNotFoundException(String message)
	{
		super(message);
	}
}
