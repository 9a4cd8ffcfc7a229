/*
 * Keeps CDDB records by disc ID and reads or writes them as text lines of category, disc ID and
 * title separated by spaces. Importing adds to the existing records, and a later record with the
 * same disc ID replaces the earlier one.
 */
package com.lanrerel.cddb;

import com.lanrerel.io.MyFile;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.StringTokenizer;

class RecordSet
	implements Serializable
{
	private static final long serialVersionUID = 394017602829172788L;
	Hashtable<String,CDDBRecord> table=new Hashtable<String,CDDBRecord>();

	public RecordSet () {}

	public CDDBRecord put (CDDBRecord record)
	{
		// Returns the record previously stored under the same disc ID, or null.
		return table.put(record.getDiscID(), record);
	}

	public CDDBRecord getRecord (String discID)
	{
		return table.get(discID);
	}

	public void importFromFile (File file) throws IOException
	{
		String content=new MyFile(file).getContentAsString();
		StringTokenizer lines=new StringTokenizer(content, "\n");
		// A line that fails to parse has its stack trace printed and is skipped, while the
		// remaining lines still load; empty lines yield no token.
		while (lines.hasMoreTokens())
		try
		{
			ArgumentParser p=new ArgumentParser(lines.nextToken());
			String cat=p.nextArgument();
			String discid=p.nextArgument();
			String title=p.remainder();
			put(new CDDBRecord(cat, discid, title));
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public void exportToFile (File file) throws IOException
	{
		String content="";

		// Lines come out in the table's key order; all content is built before writing, so a title
		// with a line break throws before the file is touched.
		Iterator i=table.keySet().iterator();
		while (i.hasNext())
		{
			CDDBRecord r=table.get(i.next());
			// A line break would split the record into two lines when the file is imported again.
			if (r.getTitle().indexOf("\n")>-1)
			throw new IllegalArgumentException(
				"title contains line break - bummer");
			content+=r.getCategory()+" "+r.getDiscID()+" ";
			content+=r.getTitle()+"\n";
		}
		new MyFile(file).writeText(content, false);
	}
	
}
