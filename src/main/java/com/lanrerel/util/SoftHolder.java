package com.lanrerel.util;

import java.io.IOException;
import java.lang.ref.Reference;
import java.lang.ref.SoftReference;

/**
 * Holds a value that is loaded lazily from a {@link ValueRetriever} and kept through a soft
 * reference, so the garbage collector may drop it when memory runs short; it is then loaded
 * again on the next request.
 */
public class SoftHolder<T> implements ValueRetriever<T>, Refreshable
{
	private final ValueRetriever<T> retriever;
	private Reference<T> reference = null;

	public SoftHolder(ValueRetriever<T> retriever)
	{
		this.retriever = retriever;
	}

	protected Reference<T> createReference(T value)
	{
		return new SoftReference<T>(value);
	}

	/**
	 * @return the held value, loading it if it is not held (any more)
	 */
	public synchronized T getRelevantValue() throws IOException
	{
		T value = reference == null ? null : reference.get();
		if (value == null)
		{
			value = retriever.getRelevantValue();
			reference = value == null ? null : createReference(value);
		}
		return value;
	}

	/**
	 * Like {@link #getRelevantValue()}, for retrievers that do not fail.
	 *
	 * @throws IllegalStateException wrapping an IOException of the retriever
	 */
	public T getValue()
	{
		try
		{
			return getRelevantValue();
		}
		catch (IOException ex)
		{
			throw new IllegalStateException(ex);
		}
	}

	/**
	 * Drops the held value; the next request loads it again.
	 */
	public synchronized void clear()
	{
		reference = null;
	}

	public synchronized void refreshContent() throws IOException
	{
		clear();
		getRelevantValue();
	}
}
