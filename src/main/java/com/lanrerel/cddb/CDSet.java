package com.lanrerel.cddb;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;

/**
 * A set of CD types, stored in a file as one query string per line.
 */
public class CDSet
	extends HashSet<CDID>
{
	private static final long serialVersionUID = -3160718436960962217L;

	/**
	 * Adds every CD listed in the file; empty lines are skipped.
	 */
	public void importFromFile (File file) throws IOException
	{
		for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8))
		if (line.trim().length()>0)
		try
		{
			add(new CDID(line.trim()));
		}
		catch (RuntimeException e)
		{
			throw new IOException("invalid line in "+file+": "+line, e);
		}
	}

	public void exportToFile (File file) throws IOException
	{
		StringBuilder sb=new StringBuilder();
		for (CDID cd : this)
		sb.append(cd.getQueryString()).append('\n');
		Files.write(file.toPath(), sb.toString().getBytes(StandardCharsets.UTF_8));
	}
}
