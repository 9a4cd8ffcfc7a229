package com.lanrerel.math;

/**
 * This is the parser interface to be implemented for entry
 * feeders of DataMatrix objects.
 * 
 * @see DataMatrix
 * @param <T> the entry type
 */
public interface DataParser<T> {

    /**
     * Returns the number of axis of entries.
     * 
     * @return the number of axis
     */
    int getAxisCount();

    /**
     * Returns the type of the specified axis.
     * 
     * @param axis an axis number
     * @return the type of the specified axis
     */
    Class<?> getAxisType(int axis);

    /**
     * Returns the name of the specified axis.
     * 
     * @param axis an axis number
     * @return the name of the specified axis
     */
    String getAxisName(int axis);

    /**
     * Extracts the number information from the
     * specified entry.
     * 
     * @param entry the entry
     * @return the number or null
     */
    Number extractNumber(T entry);

    /**
     * Extracts the axis value of the specified axis
     * for the specified entry.
     * 
     * @param entry the entry
     * @param axis the axis number
     * @return the axis value
     */
    Object extractAxisValue(T entry, int axis);
}
