package com.lanrerel.cddb;

/**
 * An xmcd text lacks a field or holds one that cannot be read.
 */
public class XmcdFormatException
	extends Exception
{
	private static final long serialVersionUID = 5191707713212431476L;

	public XmcdFormatException (String message) {super(message);}
}
