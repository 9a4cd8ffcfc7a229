package com.lanrerel.util;

import com.lanrerel.Debug;
import com.lanrerel.util.logging.Level;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Base for iterators that fetch one element at a time with {@link #getNextElement()}. It is an
 * Iterator, an Enumeration and Closeable at once.
 * <p>
 * By default a null element ends the iteration ({@link #setAllowNull(boolean)} changes that),
 * and an exception from getNextElement ends it quietly (it is logged); with
 * {@link #setPropagateException(boolean)} it is thrown as {@link IterationException} instead.
 * Elements a filter rejects are skipped.
 * </p>
 *
 * @param <T> the element type
 */
public abstract class AbstractIterator<T> implements Iterator<T>, Enumeration<T>, Closeable
{
	private T next = null;
	private boolean fetched = false;
	private boolean ended = false;
	private boolean allowNull = false;
	private boolean propagateException = false;
	private Filter<? super T> filter = null;

	/**
	 * Fetches the next element. Returning null ends the iteration unless null is allowed; then
	 * {@link #stopIteration()} ends it.
	 */
	protected abstract T getNextElement() throws Exception;

	/**
	 * Ends the iteration; an exception thrown by getNextElement after this call is ignored.
	 */
	protected void stopIteration()
	{
		ended = true;
	}

	public void setAllowNull(boolean flag)
	{
		allowNull = flag;
	}

	public void setPropagateException(boolean flag)
	{
		propagateException = flag;
	}

	public synchronized void setFilter(Filter<? super T> filter)
	{
		this.filter = filter;
	}

	/**
	 * Ends the iteration. Subclasses holding resources override this and call super.
	 */
	public void close() throws IOException
	{
		ended = true;
	}

	public synchronized boolean hasNext()
	{
		while (!fetched && !ended)
		{
			T element;
			try
			{
				element = getNextElement();
			}
			catch (Exception ex)
			{
				if (ended)
					break;
				ended = true;
				if (propagateException)
					throw ex instanceof IterationException ? (IterationException) ex : new IterationException(ex);
				Debug.logger.log(this, Level.FINE, ex, "iteration ended by exception");
				break;
			}
			if (ended)
				break;
			if (element == null && !allowNull)
			{
				ended = true;
				break;
			}
			if (filter == null || filter.accept(element))
			{
				next = element;
				fetched = true;
			}
		}
		return fetched;
	}

	public synchronized T next()
	{
		if (!hasNext())
			throw new NoSuchElementException();
		T element = next;
		next = null;
		fetched = false;
		return element;
	}

	public boolean hasMoreElements()
	{
		return hasNext();
	}

	public T nextElement()
	{
		return next();
	}

	/* static helpers */

	public static <T> Enumeration<T> enumerate(final Iterator<? extends T> i)
	{
		return new Enumeration<T>()
		{
			public boolean hasMoreElements()
			{
				return i.hasNext();
			}

			public T nextElement()
			{
				return i.next();
			}
		};
	}

	public static <T> Iterator<T> iterate(final Enumeration<? extends T> e)
	{
		return new Iterator<T>()
		{
			public boolean hasNext()
			{
				return e.hasMoreElements();
			}

			public T next()
			{
				return e.nextElement();
			}
		};
	}

	@SafeVarargs
	public static <T> Iterator<T> iterate(T... array)
	{
		ArrayList<T> list = new ArrayList<T>(array.length);
		for (T t : array)
			list.add(t);
		return list.iterator();
	}

	/**
	 * @return an Iterable that hands out the given iterator once
	 */
	public static <T> Iterable<T> asIterable(final Iterator<T> i)
	{
		return new Iterable<T>()
		{
			public Iterator<T> iterator()
			{
				return i;
			}
		};
	}

	public static <T> ArrayList<T> list(Iterator<? extends T> i)
	{
		ArrayList<T> list = new ArrayList<T>();
		while (i.hasNext())
			list.add(i.next());
		return list;
	}

	public static <T> ArrayList<T> list(Iterable<? extends T> i)
	{
		return list(i.iterator());
	}

	/**
	 * @return the elements of i accepted by filter; all of them if filter is null
	 */
	public static <T> Iterator<T> filter(final Iterator<? extends T> i, Filter<? super T> filter)
	{
		AbstractIterator<T> ai = new AbstractIterator<T>()
		{
			@Override
			protected T getNextElement()
			{
				if (!i.hasNext())
				{
					stopIteration();
					return null;
				}
				return i.next();
			}
		};
		ai.setAllowNull(true);
		ai.setPropagateException(true);
		ai.setFilter(filter);
		return ai;
	}

	public static <T> Enumeration<T> filter(Enumeration<? extends T> e, Filter<? super T> filter)
	{
		return enumerate(filter(iterate(e), filter));
	}

	/**
	 * @return the elements of i, each converted by pe
	 */
	public static <X, Y> Iterator<Y> convert(final Iterator<? extends X> i, final PatternExtractor<? super X, ? extends Y> pe)
	{
		return new Iterator<Y>()
		{
			public boolean hasNext()
			{
				return i.hasNext();
			}

			public Y next()
			{
				return pe.extractPattern(i.next());
			}
		};
	}

	public static <X, Y> Enumeration<Y> convert(Enumeration<? extends X> e, PatternExtractor<? super X, ? extends Y> pe)
	{
		return enumerate(convert(iterate(e), pe));
	}

	/**
	 * @return the elements of first followed by those of second
	 */
	public static <T> Iterator<T> concat(final Iterator<? extends T> first, final Iterator<? extends T> second)
	{
		return new Iterator<T>()
		{
			public boolean hasNext()
			{
				return first.hasNext() || second.hasNext();
			}

			public T next()
			{
				return first.hasNext() ? first.next() : second.next();
			}
		};
	}
}
