package com.lanrerel.util;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.NoSuchElementException;

/**
 * A queue between a producer and a consumer thread. The producer adds elements and closes the
 * queue at the end; the consumer iterates, waiting in {@link #hasNext()} until an element arrives
 * or the queue is closed. An exception the producer sets is thrown to the consumer as
 * {@link IterationException} once the elements added before it are consumed.
 */
public class IteratorQueue<T> implements Iterator<T>
{
	private final LinkedList<T> queue = new LinkedList<T>();
	private boolean closed = false;
	private Exception exception = null;

	/**
	 * @param initialElements elements queued from the start
	 */
	public IteratorQueue(T[] initialElements)
	{
		for (T t : initialElements)
			queue.add(t);
	}

	/**
	 * @throws IllegalStateException if the queue is closed
	 */
	public synchronized void add(T element)
	{
		if (closed)
			throw new IllegalStateException("queue closed");
		queue.add(element);
		notifyAll();
	}

	/**
	 * No elements can be added after this; the consumer gets the ones queued so far.
	 */
	public synchronized void close()
	{
		closed = true;
		notifyAll();
	}

	public synchronized boolean isClosed()
	{
		return closed;
	}

	public synchronized void setException(Exception ex)
	{
		exception = ex;
		notifyAll();
	}

	public synchronized boolean hasNext()
	{
		while (queue.isEmpty() && !closed && exception == null)
		{
			try
			{
				wait();
			}
			catch (InterruptedException ex)
			{
				Thread.currentThread().interrupt();
				throw new IterationException(ex);
			}
		}
		if (!queue.isEmpty())
			return true;
		if (exception != null)
			throw new IterationException(exception);
		return false;
	}

	public synchronized T next()
	{
		if (!hasNext())
			throw new NoSuchElementException();
		return queue.removeFirst();
	}
}
