package com.lanrerel.math;

/**
 * This interface must be implemented to indicate that the represented value can
 * be added to values of the same type.
 * 
 * @param <T>
 */
public interface Addable<T extends Addable<?>> {
    /**
     * This method takes another value of the same type and adds it to a new
     * value of this type.
     * 
     * @param value
     * @return value of the same type that is the sum of this and the given
     *         value.
     */
    public T add(T value);
}
