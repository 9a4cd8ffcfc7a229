package com.lanrerel.db;

import com.lanrerel.util.Filter;

/**
 * Filter that delegates to an internal filter and accepts every entry if no
 * internal filter is set.
 */
@Deprecated class ListDisplayOnlyFilter<T extends DBEntry> implements Filter<T> {

	Filter<T> internalFilter;

	public ListDisplayOnlyFilter(Filter<T> internalFilter) {
		this.internalFilter = internalFilter;
	}

	public Filter<? super T> getInternalFilter() {
		return internalFilter;
	}

	public boolean accept(T entry) {
		// Without an internal filter every entry is accepted.
		if (internalFilter == null)
			return true;
		return internalFilter.accept(entry);
	}
}
