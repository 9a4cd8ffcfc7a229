package com.lanrerel.util;

/**
 * Takes a value; implementations may refuse it by throwing.
 */
public interface ValueSetter<T>
{
	void setRelevantValue(T value) throws Exception;
}
