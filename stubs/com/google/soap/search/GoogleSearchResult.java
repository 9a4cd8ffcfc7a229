/*
 * Stand-in for com.google.soap.search.GoogleSearchResult of the Google SOAP Search API (a web
 * service closed long ago). Not the original: the answer of the local stand-in GoogleSearch.
 */
package com.google.soap.search;

public class GoogleSearchResult
{
	private final GoogleSearchResultElement[] elements;
	private final int total;

	GoogleSearchResult(GoogleSearchResultElement[] elements, int total)
	{
		this.elements = elements;
		this.total = total;
	}

	public GoogleSearchResultElement[] getResultElements()
	{
		return elements;
	}

	public int getEstimatedTotalResultsCount()
	{
		return total;
	}
}
