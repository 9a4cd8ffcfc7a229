/*
 * Implements CDDB over a JDBC connection with CDID, CD and Track tables and a single fixed
 * category. queryCD reads titles for a disc ID, and writeCDInfo parses an xmcd entry and inserts
 * rows for the disc and each track. importCDCollection writes a whole collection and commits once
 * at the end. SQL errors leave as IOException with the SQLException as cause, and xmcd parse
 * errors leave as CDDBProtocolException.
 */
package com.lanrerel.cddb;

import com.lanrerel.sql.ConnectionHelper;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.Iterator;
import java.util.Vector;

public class SQLCDDB
	implements CDDB
{
	/**
	 * The only category reported, and the one given to every record queryCD returns.
	 */
	static String CATEGORY="misc";
	Connection con;
	
	public SQLCDDB (Connection con)
	{
		this.con=con;
	}

	public String[] getCategories()
	{
		return new String[] {CATEGORY};
	}
	
	public CDDBRecord[] queryCD (CDID cd) throws IOException
	{
	try
	{
		String query="SELECT CD.discID, CD.title FROM CD"+
		" WHERE ((CD.discID)=?)";
		PreparedStatement ps=con.prepareStatement(query);
		Vector<String> v=new Vector<String>(1,1);
		try
		{
		ps.setString(1, cd.getDiscID());
		ResultSet set=ps.executeQuery();
		// Each matching row becomes one record; no match returns an empty array.
		while (set.next())
		{
			v.add(set.getString(2));
		}
		}
		finally
		{
			// Closed whether or not the query throws.
			ps.close();
		}
		CDDBRecord[] r=new CDDBRecord[v.size()];
		for (int i=0; i<r.length; i++)
		r[i]=new CDDBRecord(CATEGORY, cd.getDiscID(), v.get(i), true);
		return r;
	}
	catch (SQLException e)
	{
		IOException ex=new IOException(e.getMessage());
		ex.initCause(e);
		throw ex;
	}
	}

	public CDInfo readCDInfo (CDDBRecord record) 
	{
		throw new UnsupportedOperationException();
	}

	public void writeCDInfo (CDInfo cdinfo)
		throws IOException, CDDBProtocolException
	{
	try
	{
		// Nothing is committed here; with auto-commit off, the rows stay pending until
		// importCDCollection or the caller commits.
		ConnectionHelper jdbc=new ConnectionHelper(con);
		CDDBXmcdParser parser=new CDDBXmcdParser(cdinfo.getXmcdContent());

		// Rows go in this order: the CDID row first, then the CD row, then one Track row per
		// track.
		jdbc.insertRow("CDID", cdinfo.getCDID().getDiscID(), 
			cdinfo.getCDID().getQueryString());

		// A missing artist or extension is stored as an empty string, not as NULL.
		jdbc.insertRow("CD", cdinfo.getCDID().getDiscID(),
			parser.readCDTitle(),
			parser.readArtist()==null?"":parser.readArtist(),
			new Integer(parser.readYear()),
			new Integer(parser.readLength()),
			parser.readExtension()==null?"":parser.readExtension()
		);

		// Track numbers are stored from 0; the length of track i comes from the disc ID parsed out
		// of the xmcd content, not from cdinfo.getCDID().
		for (int i=0; i<parser.readNumberOfTracks(); i++)
		jdbc.insertRow("Track", cdinfo.getCDID().getDiscID(),
			new Integer(i), parser.readTrackTitle(i),
			parser.readTrackArtist(i)==null?"":parser.readTrackArtist(i),
			new Integer(parser.readCDID().getTrackLength(i)),
			parser.readTrackExtension(i)==null?"":parser.readTrackExtension(i)
		);
	}
	catch (XmcdFormatException ex)
	{
		throw new CDDBProtocolException(ex);
	}
	catch (ParseException ex)
	{
		throw new CDDBProtocolException(ex);
	}
	catch (SQLException e)
	{
		IOException ex=new IOException(e.getMessage());
		ex.initCause(e);
		throw ex;
	}
	}

	/**
	 * Writes every CD in the collection that has stored information and, unless the connection
	 * auto-commits, commits only after all were written. A failure on one CD throws before the
	 * commit is reached. Returns the number of CDs written.
	 */
	int importCDCollection (CDCollection cdcol)
		throws IOException, CDDBProtocolException
	{
		int count=0;
		Iterator i=cdcol.getCDSet().iterator();
		while (i.hasNext())
		{
			CDID cd=(CDID)i.next();
			// The cast requires every stored entry to be a CDDBEntry; CDs without stored info are
			// skipped and not counted.
			CDDBEntry cdinfo=(CDDBEntry)cdcol.getCDInfo(cd);
			if (cdinfo==null) continue;
			writeCDInfo(cdinfo);
			count++;
		}
		try {if (!con.getAutoCommit()) con.commit(); return count;}
		catch (SQLException sqlex) 
		{
			IOException ex=new IOException(sqlex.getMessage());
			ex.initCause(sqlex); throw ex;
		}
	}

	Connection getConnection() {return con;}
}
