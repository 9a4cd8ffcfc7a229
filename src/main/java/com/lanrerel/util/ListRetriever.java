package com.lanrerel.util;

import java.io.IOException;
import java.util.List;

/**
 * Supplies a list of values on request.
 */
public interface ListRetriever<T>
{
	List<T> getRelevantList() throws IOException;

	/**
	 * @return a short text saying which values the list holds
	 */
	String getRelevantListDescription();
}
