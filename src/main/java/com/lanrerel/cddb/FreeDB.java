package com.lanrerel.cddb;

import com.lanrerel.Settings;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.ArrayList;

/**
 * Client of a freedb server speaking the CDDB protocol over HTTP (cddb.cgi for lscat, query and
 * read; submit.cgi for submissions). The server comes from the settings cddb.server.host and
 * cddb.server.port, the hello from cddb.client and cddb.client.version. Submissions are sent in
 * test mode unless test mode is switched off.
 */
public class FreeDB
	implements CDDB
{
	URL cgi;
	URL submitCgi;
	String hello;
	boolean testMode;

	public FreeDB () throws IOException
	{
		String host=Settings.getProperty("cddb.server.host", "127.0.0.1");
		int port=Integer.parseInt(Settings.getProperty("cddb.server.port", "80"));
		cgi=new URL("http", host, port, "/~cddb/cddb.cgi");
		submitCgi=new URL("http", host, port, "/~cddb/submit.cgi");
		hello=System.getProperty("user.name", "user")+" localhost "
			+Settings.getProperty("cddb.client", "lanrerel")+" "
			+Settings.getProperty("cddb.client.version", "1.0");
		testMode=Boolean.parseBoolean(Settings.getProperty("cddb.submit.test", "true"));
	}

	public boolean isInTestMode () {return testMode;}

	public void setTestMode (boolean flag) {testMode=flag;}

	/**
	 * Sends one command and returns the answer's lines; a list answer ends before its "." line.
	 */
	String[] command (String cmd) throws IOException
	{
		URL url=new URL(cgi, cgi.getPath()+"?cmd="+URLEncoder.encode(cmd, "UTF-8")
			+"&hello="+URLEncoder.encode(hello, "UTF-8")+"&proto=6");
		HttpURLConnection con=(HttpURLConnection)url.openConnection();
		try
		{
			return readLines(con);
		}
		finally
		{
			con.disconnect();
		}
	}

	static String[] readLines (HttpURLConnection con) throws IOException
	{
		if (con.getResponseCode()!=HttpURLConnection.HTTP_OK)
		throw new IOException("HTTP "+con.getResponseCode()+" "+con.getResponseMessage());
		BufferedReader in=new BufferedReader(new InputStreamReader(
			con.getInputStream(), StandardCharsets.UTF_8));
		ArrayList<String> lines=new ArrayList<String>();
		for (String line=in.readLine(); line!=null && !line.equals("."); line=in.readLine())
		lines.add(line);
		in.close();
		if (lines.isEmpty()) throw new IOException("empty answer from server");
		return lines.toArray(new String[lines.size()]);
	}

	static int code (String[] answer) throws CDDBProtocolException
	{
		try {return Integer.parseInt(answer[0].substring(0, 3));}
		catch (RuntimeException e) {throw new CDDBProtocolException("invalid answer: "+answer[0]);}
	}

	public String[] getCategories () throws IOException, CDDBProtocolException
	{
		String[] a=command("cddb lscat");
		if (code(a)!=210) throw new CDDBProtocolException(a[0]);
		String[] cats=new String[a.length-1];
		System.arraycopy(a, 1, cats, 0, cats.length);
		return cats;
	}

	/**
	 * 200 gives one exact match, 210 and 211 a list of exact or close matches, 202 none.
	 */
	public CDDBRecord[] queryCD (CDID cd) throws IOException, CDDBProtocolException
	{
		String[] a=command("cddb query "+cd.getQueryString());
		switch (code(a))
		{
			case 200:
				return new CDDBRecord[] {CDDBRecord.parse(a[0].substring(4), true)};
			case 210:
			case 211:
				CDDBRecord[] r=new CDDBRecord[a.length-1];
				for (int i=0; i<r.length; i++)
				r[i]=CDDBRecord.parse(a[i+1], code(a)==210);
				return r;
			case 202:
				return new CDDBRecord[0];
			default:
				throw new CDDBProtocolException(a[0]);
		}
	}

	public CDInfo readCDInfo (CDDBRecord record) throws IOException, CDDBProtocolException
	{
		String[] a=command("cddb read "+record.getCategory()+" "+record.getDiscID());
		if (code(a)!=210) throw new CDDBProtocolException(a[0]);
		StringBuilder sb=new StringBuilder();
		for (int i=1; i<a.length; i++)
		sb.append(a[i]).append('\n');
		try
		{
			return new CDDBEntry(record, sb.toString());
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
	 * Submits the entry under its record's category and disc ID, in test mode when set (the
	 * server then checks the entry but does not store it).
	 */
	public void writeCDInfo (CDInfo cdinfo) throws IOException, CDDBProtocolException
	{
		HttpURLConnection con=(HttpURLConnection)submitCgi.openConnection();
		try
		{
			con.setDoOutput(true);
			con.setRequestMethod("POST");
			con.setRequestProperty("Category", cdinfo.getCDDBRecord().getCategory());
			con.setRequestProperty("Discid", cdinfo.getCDDBRecord().getDiscID());
			con.setRequestProperty("User-Email", Settings.getProperty("cddb.user.email",
				System.getProperty("user.name", "user")+"@localhost"));
			con.setRequestProperty("Submit-Mode", testMode ? "test" : "submit");
			con.setRequestProperty("Charset", "UTF-8");
			con.setRequestProperty("X-Cddbd-Note", "sent by "+hello);
			con.setRequestProperty("Content-Type", "text/plain; charset=UTF-8");
			OutputStream out=con.getOutputStream();
			out.write(cdinfo.getXmcdContent().getBytes(StandardCharsets.UTF_8));
			out.close();
			String[] a=readLines(con);
			if (code(a)!=200) throw new CDDBProtocolException(a[0]);
		}
		finally
		{
			con.disconnect();
		}
	}
}
