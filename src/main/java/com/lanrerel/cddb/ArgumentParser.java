package com.lanrerel.cddb;

import java.util.ArrayList;

/**
 * Splits a line into arguments. Arguments are separated by white space (or by the given
 * delimiter characters); an argument in double quotes may hold delimiters.
 */
public class ArgumentParser
{
	String line;
	String delimiters;
	int pos=0;

	public ArgumentParser (String line)
	{
		this(line, " \t\r\n");
	}

	public ArgumentParser (String line, String delimiters)
	{
		this.line=line;
		this.delimiters=delimiters;
	}

	boolean isDelimiter (int i) {return delimiters.indexOf(line.charAt(i))>-1;}

	void skipDelimiters ()
	{
		while (pos<line.length() && isDelimiter(pos)) pos++;
	}

	/**
	 * @return the next argument without its quotes, null at the end of the line
	 */
	public String nextArgument ()
	{
		skipDelimiters();
		if (pos>=line.length()) return null;
		int start=pos;
		if (line.charAt(pos)=='"')
		{
			int end=line.indexOf('"', pos+1);
			if (end<0) end=line.length();
			pos=Math.min(end+1, line.length());
			return line.substring(start+1, end);
		}
		while (pos<line.length() && !isDelimiter(pos)) pos++;
		return line.substring(start, pos);
	}

	/**
	 * @return the rest of the line after the arguments read so far, without the delimiters in
	 * front of it ("" at the end)
	 */
	public String remainder ()
	{
		skipDelimiters();
		return line.substring(pos);
	}

	/**
	 * @return all arguments of the line, separated by any of the delimiter characters
	 */
	public static String[] getAll (String line, String delimiters)
	{
		ArgumentParser p=new ArgumentParser(line, delimiters);
		ArrayList<String> list=new ArrayList<String>();
		for (String s=p.nextArgument(); s!=null; s=p.nextArgument())
		list.add(s);
		return list.toArray(new String[list.size()]);
	}
}
