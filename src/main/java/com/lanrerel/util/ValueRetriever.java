package com.lanrerel.util;

import java.io.IOException;

/**
 * Supplies a value on request.
 */
public interface ValueRetriever<T>
{
	T getRelevantValue() throws IOException;
}
