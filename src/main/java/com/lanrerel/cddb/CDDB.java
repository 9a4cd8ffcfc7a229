package com.lanrerel.cddb;

import java.io.IOException;

/**
 * A CD database: categories, queries by CD type, reading and writing entries.
 */
public interface CDDB
{
	String[] getCategories () throws IOException, CDDBProtocolException;

	/**
	 * @return the matching records, an empty array when nothing matches
	 */
	CDDBRecord[] queryCD (CDID cd) throws IOException, CDDBProtocolException;

	CDInfo readCDInfo (CDDBRecord record) throws IOException, CDDBProtocolException;

	void writeCDInfo (CDInfo cdinfo) throws IOException, CDDBProtocolException;
}
