package com.lanrerel.sql;

import com.lanrerel.util.CascadingFilter;
import com.lanrerel.util.Filter;

import java.io.Serializable;

/**
 * A filter that accepts entries based on a direct SQL statement. The filter
 * also accepts an internal filter that will be called in addition to the
 * statement.
 */
public class SQLDirectQueryEntryFilter<T> implements Serializable, CascadingFilter<T> {
    private static final long serialVersionUID = -4026853499927839637L;
    private final String sql;
    private final Filter<? super T> internalFilter;
    private Object[] params;

    /**
     * Constructs with the given SQL statement.
     *
     * @param sql a SQL statement that must return a valid result set
     */
    public SQLDirectQueryEntryFilter(final String sql) {
        this(sql, null);
    }

    /**
     * Constructs with the given SQL statement and inner filter.
     *
     * @param sql the SQL statement that must be true for an entry to be accepted
     * @param internalFilter an internal filter that will be applied to all
     *        entries of the result set which were initially accepted by the SQL
     *        statement
     */
    public SQLDirectQueryEntryFilter(final String sql, final Filter<? super T> internalFilter) {
        // The SQL is required; the internal filter may be null.
        if (sql == null) {
            throw new NullPointerException();
        }

        this.sql = sql;
        this.internalFilter = internalFilter;
    }

    /**
     * Returns the custom parameters of the instance.
     *
     * @return the custom parameters of the instance
     */
    public Object[] getParams() {
        return params;
    }

    /**
     * Sets the parameters for the SQL statement.
     *
     * @param params the parameters to set
     * @return this instance
     */
    public synchronized SQLDirectQueryEntryFilter<T> setParams(final Object... params) {
        this.params = params;
        return this;
    }

    /**
     * Returns the SQL statement that was specified at construction time
     *
     * @return the SQL statement
     */
    public String getQueryString() {
        return sql;
    }

    @Override
    public Filter<? super T> getInnerFilter() {
        return internalFilter;
    }

    @Override
    public void setInnerFilter(final Filter<? super T> internalFilter) {
        // The internal filter is fixed at construction, so replacing it is not supported.
        throw new UnsupportedOperationException();
    }

    public boolean accept(final T entry) {
        // The SQL statement is not evaluated here. Without an internal filter every entry is
        // accepted.
        if (internalFilter == null) {
            return true;
        } else {
            return internalFilter.accept(entry);
        }
    }
}
