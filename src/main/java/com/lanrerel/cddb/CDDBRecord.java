/*
 * Holds one match of a CDDB query; parse builds it from an answer line by taking the first two
 * arguments as category and disc ID and the rest of the line as title.
 */
package com.lanrerel.cddb;

import java.io.Serializable;

/**
 * One match of a CDDB query: category, disc ID and title ("artist / title").
 */
public class CDDBRecord
	implements Serializable
{
	private static final long serialVersionUID = -7049712985402391853L;
	String category;
	String discID;
	String title;
	boolean exact;

	public CDDBRecord (String category, String discID, String title)
	{
		// Without the flag a record counts as an exact match.
		this(category, discID, title, true);
	}

	public CDDBRecord (String category, String discID, String title, boolean exact)
	{
		this.category=category;
		this.discID=discID;
		this.title=title;
		this.exact=exact;
	}

	/**
	 * Reads one line of a query answer: "category discid title".
	 */
	static CDDBRecord parse (String line, boolean exact) throws CDDBProtocolException
	{
		ArgumentParser p=new ArgumentParser(line);
		String cat=p.nextArgument();
		String id=p.nextArgument();
		if (cat==null || id==null)
		throw new CDDBProtocolException("invalid match: "+line);
		// remainder keeps the title's inner spaces: "rock 12ab Artist / Album" gives the title
		// "Artist / Album", and a line of only two arguments gives "".
		return new CDDBRecord(cat, id, p.remainder(), exact);
	}

	public String getCategory () {return category;}
	public String getDiscID () {return discID;}
	public String getTitle () {return title;}
	public boolean isExactMatch () {return exact;}

	public String toString () {return category+" "+discID+" "+title;}
}
