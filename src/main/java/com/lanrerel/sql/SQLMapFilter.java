package com.lanrerel.sql;

import com.lanrerel.util.CascadingFilter;
import com.lanrerel.util.Filter;
import com.lanrerel.util.InconsistentContentException;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Class used to specify the columns and column values that should be
 * used to filter the result sets of database operations.
 */
public class SQLMapFilter<T> implements CascadingFilter<T>, Serializable, SQLComboFilterSupported<T> {

    /**
     * The generated serial UID
     */
    private static final long serialVersionUID = 7127255907600644976L;
    /**
     * Column names mapped to the values they must equal. This is the caller's map when one is
     * passed in, so later changes to it also change this filter.
     */
    private final Map<String, Object> sqlFilterMap;
    private String[] orderByColumns;
    private Filter<? super T> internalFilter;
    /**
     * AND is the default way of combining the column conditions.
     */
    private boolean combineWithAndIfTrue = true;

    /**
     * Initializes a new SQLMapFilter with no filter map values.
     */
    public SQLMapFilter() {
        // A LinkedHashMap keeps the columns in insertion order.
        this(new LinkedHashMap<>());
    }

    /**
     * Initializes a new SQLMapFilter with the specified filter values.
     *
     * @param column the database column name on which the filter
     * value should be applied
     * @param value the value that should be tested for equality
     * with the database values
     */
    public SQLMapFilter(String column, Object value) {
        this();
        sqlFilterMap.put(column, value);
    }

    /**
     * Initializes a new SQLMapFilter with the specified filter values.
     *
     * @param column the database column name on which the filter
     * value should be applied
     * @param value the value that should be tested for equality
     * with the database values
     * @param orderByColumns specifies a possibly empty array of
     * database columns that are used to sort the result set of a
     * database query
     */
    public SQLMapFilter(String column, Object value, String... orderByColumns) {
        this(column, value);
        // The array may be empty or null, and it is stored without copying.
        setOrder(orderByColumns);
    }

    /**
     * Initializes a new SQLMapFilter with the specified filter map.
     *
     * @param sqlFilterMap a map with key-value-pairs that
     * consist of a database column name and an associated column
     * value that should be used to filter database queries
     * @param orderByColumns specifies a possibly empty array of
     * database columns that are used to sort the result set of a
     * database query
     */
    public SQLMapFilter(Map<String, Object> sqlFilterMap, String... orderByColumns) {
        // No inner filter, so accept takes every entry until setInnerFilter is called.
        this(sqlFilterMap, null, orderByColumns);
    }

    /**
     * Initializes a new SQLMapFilter with the specified filter map and
     * internal entry filter.
     *
     * @param sqlFilterMap a map with key-value-pairs that consists
     * of a database column name and an associated column value
     * that should be used to filter database queries
     * @param internalFilter a java-based filter that will be
     * applied to the actual results that are returned from a
     * database query
     * @param orderByColumns specifies a possibly empty array of
     * database columns that are used to sort the result set of a
     * database query
     */
    public SQLMapFilter(Map<String, Object> sqlFilterMap, Filter<? super T> internalFilter, String... orderByColumns) {
        // A null map is replaced with an empty one, so getSQLFilterMap never returns null.
        this.sqlFilterMap = sqlFilterMap == null ? new LinkedHashMap<>() : sqlFilterMap;
        // Kept by reference: changes the caller makes to the array later also change the ordering.
        this.orderByColumns = orderByColumns;

        this.internalFilter = internalFilter;
    }

    /**
     * Returns the filter map that specifies for which database columns
     * the result set of a database query should be filtered.
     *
     * @return the filter map, never null
     */
    public Map<String, Object> getSQLFilterMap() {
        // Returns the live map, so changes made through it alter this filter.
        return sqlFilterMap;
    }

    /**
     * Sets an internal entry filter that will be applied
     * to the ResultSet that is retrieved from the database
     * and should be returned to the java-client
     */
    @Override
    public synchronized void setInnerFilter(Filter<? super T> internalFilter) {
        this.internalFilter = internalFilter;
    }

    /**
     * Returns the internal entry filter that will be applied to the ResultSet.
     * @return returns the entry filter that should be applied to all accepted
     * Objects. Returns null if no filter is set.
     */
    @Override
    public Filter<? super T> getInnerFilter() {
        return internalFilter;
    }

    /**
     * Returns the names of the database columns that are used to sort the
     * result set of database queries.
     *
     * @return an array with the order by column names
     */
    public String[] getOrder() {
        // Returns the stored array itself, which may be null or empty.
        return orderByColumns;
    }

    /**
     * Sets the names of the database columns that are used to sort the result
     * set of database queries.
     *
     * @param orderByColumns an array of column names that is used to sort the
     * result set of database queries
     */
    public synchronized void setOrder(String... orderByColumns) {
        this.orderByColumns = orderByColumns;
    }

    /**
     * Returns an indication whether the ResultSets of queries should be filtered
     * by using an "and"-combination of the WHERE-Clauses. If set to false the
     * WHERE-Clauses will be combined with an "or".
     *
     * @return the indication whether the WHERE-Clauses should be combined with
     * AND or OR connectors
     */
    public boolean isCombineWithAnd() {
        return combineWithAndIfTrue;
    }

    /**
     * Sets an indication whether the WHERE-Clauses of this filter should be
     * combined with and AND or with an OR.
     *
     * @param flag set to true to combine the WHERE-Clauses by using AND
     * connectors, set to false to combine them by using OR connectors
     */
    public synchronized void setCombineWithAnd(boolean flag) {
        combineWithAndIfTrue = flag;
    }

    /**
     * Tests whether or not a specified database entry is accepted by the
     * internal entry filter; accepts every entry if no internal filter is set.
     */
    @Override
    public synchronized boolean accept(T entry) {
        // Without an inner filter every entry is accepted.
        if (internalFilter == null) {
            return true;
        }
        return internalFilter.accept(entry);
    }

    /**
     * Converts this filter into a stub filter. An IllegalArgumentException from the stub
     * constructor is rethrown as InconsistentContentException.
     */
    public SQLStubFilter toStubFilter() throws InconsistentContentException {
        try {
            return new SQLStubFilter(this);
        } catch (IllegalArgumentException ex) {
            // The original exception is kept as the cause.
            throw new InconsistentContentException(ex);
        }
    }

}
