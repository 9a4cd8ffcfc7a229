package com.lanrerel.util;

/**
 * This interface is used to mark objects that can be initialized from another
 * object. All relevant information is then copied from the specified sample
 * object (e.g. template) to the instance.
 * 
 * 
 * @param <T>
 *            the type of the object to copy from
 */
public interface Forgeable<T> {
	/**
	 * Copies all relevant information from the specified template object
	 * <code>o</code>. This is like copying the whole state from
	 * <code>o</code>.
	 * 
	 * @param o
	 *            the template to copy the details from
	 * @throws NullPointerException
	 *             if <code>o</code> is <code>null</code>
	 * @throws IllegalArgumentException
	 *             if <code>o</code> to copy from is not compatible with the
	 *             type of this object
	 */
	void setAllFrom(T o) throws NullPointerException, IllegalArgumentException;
}
