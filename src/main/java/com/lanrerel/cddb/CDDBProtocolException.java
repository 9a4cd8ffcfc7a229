package com.lanrerel.cddb;

/**
 * A CDDB source answered with an error or with something that does not follow the protocol.
 */
public class CDDBProtocolException
	extends Exception
{
	private static final long serialVersionUID = -1409516001796713357L;

	public CDDBProtocolException (String message) {super(message);}

	public CDDBProtocolException (Exception cause) {super(cause.getMessage(), cause);}
}
