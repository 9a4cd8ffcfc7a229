package com.lanrerel.util;

/**
 * Objects that can describe themselves in more detail than {@link Object#toString()}.
 */
public interface DetailedString
{
	String toDetailedString();
}
