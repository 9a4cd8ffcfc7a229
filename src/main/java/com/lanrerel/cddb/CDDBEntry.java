package com.lanrerel.cddb;

import java.io.Serializable;
import java.text.ParseException;
import java.util.Properties;

/**
 * An xmcd text with the record it belongs to. The CD type comes from the text's track offsets.
 */
public class CDDBEntry
	implements CDInfo, Serializable
{
	private static final long serialVersionUID = -2914570367236934181L;
	CDDBRecord record;
	String content;
	CDID cdid;

	public CDDBEntry (CDDBRecord record, String content)
		throws ParseException, XmcdFormatException
	{
		this.record=record;
		this.content=content;
		cdid=new CDDBXmcdParser(content).readCDID();
	}

	public String getXmcdContent () {return content;}
	public CDID getCDID () {return cdid;}
	public CDDBRecord getCDDBRecord () {return record;}

	public Properties getProperties ()
	{
		try
		{
			return new CDDBXmcdParser(content).getProperties();
		}
		catch (ParseException e)
		{
			// the content was parsed in the constructor already
			throw new IllegalStateException(e);
		}
		catch (XmcdFormatException e)
		{
			throw new IllegalArgumentException(e);
		}
	}

	/**
	 * @see CDDBXmcdParser#extractComposition(boolean)
	 */
	public Composition extractComposition (boolean withTracks) throws XmcdFormatException
	{
		try
		{
			return new CDDBXmcdParser(content).extractComposition(withTracks);
		}
		catch (ParseException e)
		{
			throw new IllegalStateException(e);
		}
	}

	public String toString () {return record.getTitle();}
}
