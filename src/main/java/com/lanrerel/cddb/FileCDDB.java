package com.lanrerel.cddb;

import com.lanrerel.Settings;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * A local CD database of xmcd files laid out as freedb does: one folder per category, one file
 * per disc ID in it. The top folder comes from the setting cddb.local.dir.
 */
public class FileCDDB
	implements CDDB
{
	File directory;

	public FileCDDB () throws IOException
	{
		this(new File(Settings.getProperty("cddb.local.dir",
			new File(System.getProperty("user.home"), "cddb").getPath())));
	}

	public FileCDDB (File directory) throws IOException
	{
		if (!directory.isDirectory() && !directory.mkdirs())
		throw new IOException("cannot create "+directory);
		this.directory=directory;
	}

	public String[] getCategories ()
	{
		ArrayList<String> list=new ArrayList<String>();
		File[] files=directory.listFiles();
		if (files!=null)
		for (File f : files)
		if (f.isDirectory()) list.add(f.getName());
		String[] cats=list.toArray(new String[list.size()]);
		Arrays.sort(cats);
		return cats;
	}

	public boolean isInDatabase (CDID cd)
	{
		for (String cat : getCategories())
		if (new File(new File(directory, cat), cd.getDiscID()).isFile()) return true;
		return false;
	}

	public CDDBRecord[] queryCD (CDID cd) throws IOException, CDDBProtocolException
	{
		ArrayList<CDDBRecord> list=new ArrayList<CDDBRecord>();
		for (String cat : getCategories())
		{
			File f=new File(new File(directory, cat), cd.getDiscID());
			if (!f.isFile()) continue;
			try
			{
				list.add(new CDDBRecord(cat, cd.getDiscID(), new CDDBXmcdParser(f).readTitle()));
			}
			catch (ParseException e)
			{
				throw new CDDBProtocolException(e);
			}
			catch (XmcdFormatException e)
			{
				throw new CDDBProtocolException(e);
			}
		}
		return list.toArray(new CDDBRecord[list.size()]);
	}

	public CDInfo readCDInfo (CDDBRecord record) throws IOException, CDDBProtocolException
	{
		File f=new File(new File(directory, record.getCategory()), record.getDiscID());
		try
		{
			return new CDDBEntry(record, new String(Files.readAllBytes(f.toPath()),
				StandardCharsets.UTF_8));
		}
		catch (ParseException e)
		{
			throw new CDDBProtocolException(e);
		}
		catch (XmcdFormatException e)
		{
			throw new CDDBProtocolException(e);
		}
	}

	/**
	 * Stores the entry under its record's category and disc ID, replacing an earlier one.
	 */
	public void writeCDInfo (CDInfo cdinfo) throws IOException, CDDBProtocolException
	{
		String cat=cdinfo.getCDDBRecord().getCategory();
		String id=cdinfo.getCDDBRecord().getDiscID();
		if (cat.indexOf('/')>-1 || cat.indexOf('\\')>-1 || !id.matches("[0-9a-f]{8}"))
		throw new CDDBProtocolException("invalid category or disc ID: "+cat+" "+id);
		File dir=new File(directory, cat);
		if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("cannot create "+dir);
		Files.write(new File(dir, id).toPath(),
			cdinfo.getXmcdContent().getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Reads every match the server has for the CD and stores it here.
	 * @return the number of entries imported
	 */
	public int importCDInfoFromServer (CDID cd, CDDB server)
		throws IOException, CDDBProtocolException
	{
		CDDBRecord[] r=server.queryCD(cd);
		for (int i=0; i<r.length; i++)
		writeCDInfo(server.readCDInfo(r[i]));
		return r.length;
	}
}
