package com.lanrerel.sql;

/**
 * Names of the SQL aggregate functions that can be applied to a column.
 */
public enum SQLFunction {

    /**
     * SUM SQL function
     */
    SUM,
    /**
     * AVG SQL function
     */
    AVG,
    /**
     * MIN SQL function
     */
    MIN,
    /**
     * MAX SQL function
     */
    MAX,
    /**
     * COUNT SQL function
     */
    COUNT
}
