package com.lanrerel.cddb;

import java.util.Properties;

/**
 * The information stored for one CD type: its xmcd text with the record it was found under.
 */
public interface CDInfo
{
	String getXmcdContent ();
	CDID getCDID ();
	CDDBRecord getCDDBRecord ();
	/**
	 * @return every keyword of the xmcd text with its value (DTITLE, TTITLE0, ...)
	 */
	Properties getProperties ();
}
