package com.lanrerel.db;

import java.io.Closeable;
import java.io.IOException;
import java.util.Enumeration;

/**
 * Representation of {@link Enumeration} that is returned by
 * fetch methods. Implements {@link Closeable} so associated
 * resources can be closed.
 */
public interface DBEnumeration<T extends DBEntry> extends Enumeration<T>, Closeable
{
	/**
	 * Closes all resources of this enumeration if necessary.
	 * After this method, no more elements can be retrieved.
	 */
	public void close() throws IOException;
}
