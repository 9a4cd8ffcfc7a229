package com.lanrerel.util;

import java.util.EventObject;

/**
 * Creates instances of a type on request.
 *
 * @param <T> the type created
 */
public interface Factory<T>
{
	/**
	 * @param eo the event that asks for the instance (may be null)
	 * @return a new or shared instance
	 */
	T createInstance(EventObject eo) throws Exception;
}
