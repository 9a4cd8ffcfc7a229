/*
 * Stand-in for com.twainconnect.core.TwainConnectException of the Windows TWAIN scanner library
 * that cannot be had here (see TwainConnect).
 */
package com.twainconnect.core;

public class TwainConnectException extends Exception
{
	private static final long serialVersionUID = 1L;

	public TwainConnectException(String message)
	{
		super(message);
	}
}
