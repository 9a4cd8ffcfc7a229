/*
 * Stand-in for the freedb server (closed, cannot be reached): a small CDDB-over-HTTP server on
 * 127.0.0.1 answering cddb.cgi (cddb lscat, cddb query, cddb read) and submit.cgi, serving and
 * storing xmcd files in a folder laid out as freedb's: <folder>/<category>/<discid>.
 * Start: java com.lanrerel.cddb.FreeDBServerStandIn <folder> [port]
 */
package com.lanrerel.cddb;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FreeDBServerStandIn
{
	static final String[] CATEGORIES={"blues", "classical", "country", "data", "folk", "jazz",
		"misc", "newage", "reggae", "rock", "soundtrack"};
	/** frames two offsets may differ by in a close match */
	static final int FUZZ=75*4;

	File folder;
	HttpServer server;

	public FreeDBServerStandIn (File folder, int port) throws IOException
	{
		this.folder=folder;
		for (String c : CATEGORIES)
		new File(folder, c).mkdirs();
		server=HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/~cddb/cddb.cgi", this::cgi);
		server.createContext("/~cddb/submit.cgi", this::submit);
	}

	public void start () {server.start();}

	public void stop () {server.stop(0);}

	public int getPort () {return server.getAddress().getPort();}

	static void reply (HttpExchange ex, String text) throws IOException
	{
		byte[] b=text.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
		ex.sendResponseHeaders(200, b.length);
		OutputStream out=ex.getResponseBody();
		out.write(b);
		out.close();
	}

	void cgi (HttpExchange ex) throws IOException
	{
		Map<String,String> q=new HashMap<String,String>();
		String query=ex.getRequestURI().getRawQuery();
		if (query!=null)
		for (String p : query.split("&"))
		{
			int n=p.indexOf('=');
			if (n>0) q.put(p.substring(0, n), URLDecoder.decode(p.substring(n+1), "UTF-8"));
		}
		String[] cmd=q.containsKey("cmd") ? q.get("cmd").trim().split("\\s+") : new String[0];
		if (q.get("hello")==null || q.get("hello").trim().split("\\s+").length<4)
		reply(ex, "431 Handshake not successful, closing connection.\n");
		else if (cmd.length==2 && cmd[0].equalsIgnoreCase("cddb") && cmd[1].equalsIgnoreCase("lscat"))
		reply(ex, "210 OK, category list follows (until terminating `.')\n"
			+String.join("\n", categories())+"\n.\n");
		else if (cmd.length>=3 && cmd[0].equalsIgnoreCase("cddb") && cmd[1].equalsIgnoreCase("query"))
		reply(ex, query(Arrays.copyOfRange(cmd, 2, cmd.length)));
		else if (cmd.length==4 && cmd[0].equalsIgnoreCase("cddb") && cmd[1].equalsIgnoreCase("read"))
		reply(ex, read(cmd[2], cmd[3]));
		else
		reply(ex, "500 Command syntax error, command unknown, command unimplemented.\n");
	}

	List<String> categories ()
	{
		ArrayList<String> list=new ArrayList<String>();
		File[] dirs=folder.listFiles(File::isDirectory);
		for (File d : dirs) list.add(d.getName());
		list.sort(null);
		return list;
	}

	File entry (String cat, String id)
	{
		if (!categories().contains(cat) || !id.matches("[0-9a-f]{8}")) return null;
		return new File(new File(folder, cat), id);
	}

	String query (String[] a)
	{
		CDID cd;
		try
		{
			cd=new CDID(String.join(" ", a));
		}
		catch (RuntimeException e)
		{
			return "500 Command syntax error: "+e+"\n";
		}
		List<String> exact=new ArrayList<String>();
		List<String> close=new ArrayList<String>();
		for (String cat : categories())
		for (File f : new File(folder, cat).listFiles())
		try
		{
			CDDBXmcdParser p=new CDDBXmcdParser(f);
			String line=cat+" "+f.getName()+" "+p.readTitle();
			if (f.getName().equals(a[0])) exact.add(line);
			else if (isClose(cd, p.readCDID())) close.add(line);
		}
		catch (Exception ignore)
		{
			// not an xmcd file
		}
		if (exact.size()==1) return "200 "+exact.get(0)+"\n";
		if (exact.size()>1)
		return "210 Found exact matches, list follows (until terminating `.')\n"
			+String.join("\n", exact)+"\n.\n";
		if (!close.isEmpty())
		return "211 Found inexact matches, list follows (until terminating `.')\n"
			+String.join("\n", close)+"\n.\n";
		return "202 No match found.\n";
	}

	static boolean isClose (CDID a, CDID b)
	{
		int[] x=a.getTrackOffsets(), y=b.getTrackOffsets();
		if (x.length!=y.length) return false;
		for (int i=0; i<x.length; i++)
		if (Math.abs(x[i]-y[i])>FUZZ) return false;
		return Math.abs(a.getLength()-b.getLength())*75<=FUZZ;
	}

	String read (String cat, String id) throws IOException
	{
		File f=entry(cat, id);
		if (f==null || !f.isFile()) return "401 "+cat+" "+id+" No such CD entry in database.\n";
		String text=new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
		if (!text.endsWith("\n")) text+="\n";
		return "210 "+cat+" "+id+" CD database entry follows (until terminating `.')\n"+text+".\n";
	}

	/**
	 * Checks the posted entry; in "submit" mode it is stored, in "test" mode only checked.
	 */
	void submit (HttpExchange ex) throws IOException
	{
		String cat=ex.getRequestHeaders().getFirst("Category");
		String id=ex.getRequestHeaders().getFirst("Discid");
		String mode=ex.getRequestHeaders().getFirst("Submit-Mode");
		String text=new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		if (!"POST".equals(ex.getRequestMethod()) || cat==null || id==null || mode==null
			|| ex.getRequestHeaders().getFirst("User-Email")==null)
		{
			reply(ex, "500 Missing required header information.\n");
			return;
		}
		File f=entry(cat, id);
		if (f==null)
		{
			reply(ex, "500 Invalid category or disc ID: "+cat+" "+id+"\n");
			return;
		}
		String error;
		try
		{
			CDDBXmcdParser p=new CDDBXmcdParser(text);
			error=p.checkForErrors();
			if (error==null && !Arrays.asList(p.readDiscIDs()).contains(id))
			error="Discid header not listed in DISCID";
		}
		catch (Exception e)
		{
			error=e.getMessage();
		}
		if (error!=null)
		reply(ex, "500 Invalid database entry: "+error+"\n");
		else if (mode.equals("test"))
		reply(ex, "200 OK, submission tested, not stored.\n");
		else if (mode.equals("submit"))
		{
			Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
			reply(ex, "200 OK, submission has been sent.\n");
		}
		else
		reply(ex, "500 Invalid Submit-Mode: "+mode+"\n");
	}

	public static void main (String[] args) throws IOException
	{
		if (args.length<1)
		{
			System.out.println("usage: java com.lanrerel.cddb.FreeDBServerStandIn <folder> [port]");
			return;
		}
		FreeDBServerStandIn s=new FreeDBServerStandIn(new File(args[0]),
			args.length>1 ? Integer.parseInt(args[1]) : 8880);
		s.start();
		System.out.println("CDDB stand-in server on 127.0.0.1:"+s.getPort()+" serving "+args[0]);
	}
}
