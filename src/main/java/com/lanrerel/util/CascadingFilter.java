package com.lanrerel.util;

/**
 * A filter that may hand its entries to an inner filter as well.
 *
 * @param <T> the type to filter
 */
public interface CascadingFilter<T> extends Filter<T>
{
	/**
	 * @return the inner filter or null if there is none
	 */
	Filter<? super T> getInnerFilter();

	/**
	 * @param filter the inner filter; null removes it
	 */
	void setInnerFilter(Filter<? super T> filter);
}
