package com.lanrerel.util;

/**
 * Base interface for filter objects that allow to filter for objects of a
 * specific type. It provides the method <code>accept</code> method that is used
 * to filter objects.
 * 
 * @param <T>
 *            the type to filter
 */
public interface Filter<T> {
    /**
     * This is a filter that accepts all objects for all types.
     */
    public static final Filter<Object> INCLUDE_ALL_FILTER = new Filter<Object>() {
        public boolean accept(Object obj) {
            return true;
        }
    };

    /**
     * This is a filter that does not accept any object for any type.
     */
    public static final Filter<Object> EXCLUDE_ALL_FILTER = new Filter<Object>() {
        public boolean accept(Object obj) {
            return false;
        }
    };

    /**
     * Returns <code>true</code> if the specified content object should be
     * considered as accepted (e.g. included). If <code>false</code> is returned
     * then the specified object is not accepted and should be excluded.
     * 
     * @param obj
     *            the object to check
     * @return <code>true</code> if the object is accepted by this filter;
     *         <code>false</code> otherwise
     */
    boolean accept(T obj);
}
