/*
 * Stand-in for com.google.soap.search.GoogleSearchFault of the Google SOAP Search API (a web
 * service closed long ago). Not the original: thrown by the local stand-in GoogleSearch.
 */
package com.google.soap.search;

public class GoogleSearchFault extends Exception
{
	private static final long serialVersionUID = 1L;

	public GoogleSearchFault(String message)
	{
		super(message);
	}
}
