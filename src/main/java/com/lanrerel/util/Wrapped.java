package com.lanrerel.util;

/**
 * Objects that wrap another object of type T.
 */
public interface Wrapped<T>
{
	T unwrap();
}
