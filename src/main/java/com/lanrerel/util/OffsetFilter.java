package com.lanrerel.util;

/**
 * Accepts a window of entries: of those the inner filter accepts (all when it is null), it
 * skips the first offset and accepts the next limit. JDBCRowStore turns it into OFFSET and LIMIT
 * of its query; other stores apply it by counting in {@link #accept(Object)}, so an instance
 * serves one pass over the entries.
 */
public class OffsetFilter<T> implements CascadingFilter<T>
{
	private final int offset;
	private final int limit;
	private Filter<? super T> filter;
	private int count = 0;

	public OffsetFilter(int offset, int limit, Filter<? super T> filter)
	{
		this.offset = offset;
		this.limit = limit;
		this.filter = filter;
	}

	public int getOffset()
	{
		return offset;
	}

	public int getLimit()
	{
		return limit;
	}

	public synchronized boolean accept(T obj)
	{
		if (filter != null && !filter.accept(obj))
			return false;
		int n = count++;
		return n >= offset && n < offset + limit;
	}

	public Filter<? super T> getInnerFilter()
	{
		return filter;
	}

	public synchronized void setInnerFilter(Filter<? super T> filter)
	{
		this.filter = filter;
	}
}
