/*
 * Stand-in for com.google.soap.search.GoogleSearchResultElement of the Google SOAP Search API
 * (a web service closed long ago). Not the original: one page found by the local stand-in
 * GoogleSearch.
 */
package com.google.soap.search;

public class GoogleSearchResultElement
{
	private final String url;

	GoogleSearchResultElement(String url)
	{
		this.url = url;
	}

	public String getURL()
	{
		return url;
	}
}
