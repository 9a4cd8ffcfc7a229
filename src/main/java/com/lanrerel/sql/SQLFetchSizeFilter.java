package com.lanrerel.sql;

import com.lanrerel.util.Filter;
import com.lanrerel.util.Wrapped;

/**
 * A filter class that wraps another filter and carries a fetch size that
 * should be used when retrieving entries from the database.
 *
 * @param <T> the element type of the retrieved result set entries
 */
public class SQLFetchSizeFilter<T> implements Filter<T>, Wrapped<Filter<T>> {
    /**
     * May be null; accept then takes every entry.
     */
    private final Filter<T> filter;
    private final int fetchSize;

    /**
     * Initializes a new SQLFetchSizeFilter with the specified
     * filter and fetchSize.
     *
     * @param filter the filter that decides about whether or
     * not an entry should be included in the result set of a
     * select query sent to the database
     * @param fetchSize specifies how many database entries
     * should be transferred to the java client application
     */
    public SQLFetchSizeFilter(Filter<T> filter, int fetchSize) {
        this.filter = filter;
        // Stored as given, without any range check.
        this.fetchSize = fetchSize;
    }

    /**
     * Returns the internal fetch size of this filter.
     *
     * @return the fetch size set to limit the number
     * of actual database entries returned
     */
    public synchronized int getFetchSize() {
        return fetchSize;
    }

    @Override
    public Filter<T> unwrap() {
        return filter;
    }

    @Override
    public boolean accept(T entry) {
        // A null wrapped filter accepts everything; otherwise the decision is delegated unchanged.
        return filter == null ? true : filter.accept(entry);
    }

}
