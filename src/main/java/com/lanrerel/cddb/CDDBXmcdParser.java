package com.lanrerel.cddb;

import com.lanrerel.Settings;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * Reads the fields of an xmcd text, the format of CDDB entries: comment lines starting with '#'
 * (holding the track frame offsets and the disc length) and KEYWORD=value lines. A keyword given
 * on several lines has the values joined.
 */
public class CDDBXmcdParser
{
	String content;
	Map<String,String> fields=new LinkedHashMap<String,String>();
	ArrayList<Integer> offsets=new ArrayList<Integer>();
	int discLength=-1;

	/**
	 * @throws ParseException when the text is not xmcd or a line is neither a comment nor a
	 * KEYWORD=value line
	 */
	public CDDBXmcdParser (String content) throws ParseException
	{
		if (content==null || !content.startsWith("# xmcd"))
		throw new ParseException("text does not start with \"# xmcd\"", 0);
		this.content=content;
		String[] lines=content.split("\r?\n");
		boolean inOffsets=false;
		for (int i=0; i<lines.length; i++)
		{
			String line=lines[i];
			if (line.startsWith("#"))
			{
				String c=line.substring(1).trim();
				if (c.startsWith("Track frame offsets")) inOffsets=true;
				else if (inOffsets && c.matches("\\d+")) offsets.add(Integer.valueOf(c));
				else
				{
					inOffsets=false;
					if (c.startsWith("Disc length:"))
					{
						StringTokenizer st=new StringTokenizer(c.substring(12));
						try {discLength=Integer.parseInt(st.nextToken());}
						catch (RuntimeException e)
						{throw new ParseException("line "+(i+1)+": invalid disc length", i);}
					}
				}
				continue;
			}
			if (line.trim().length()==0) continue;
			int n=line.indexOf('=');
			if (n<1) throw new ParseException("line "+(i+1)+": keyword=value expected: "+line, i);
			String key=line.substring(0, n).trim();
			String value=fields.get(key);
			fields.put(key, (value==null ? "" : value)+line.substring(n+1));
		}
	}

	public CDDBXmcdParser (File file) throws IOException, ParseException
	{
		this(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
	}

	public CDDBXmcdParser (CDInfo info) throws ParseException
	{
		this(info.getXmcdContent());
	}

	/**
	 * A template to fill in for a CD type: its offsets, length and disc ID, and empty fields.
	 */
	public static String createXmcdTemplate (CDID cd)
	{
		StringBuilder sb=new StringBuilder("# xmcd\n#\n# Track frame offsets:\n");
		for (int o : cd.getTrackOffsets())
		sb.append("#\t").append(o).append('\n');
		sb.append("#\n# Disc length: ").append(cd.getLength()).append(" seconds\n#\n");
		sb.append("# Revision: 0\n# Submitted via: ");
		sb.append(Settings.getProperty("cddb.client", "lanrerel")).append(' ');
		sb.append(Settings.getProperty("cddb.client.version", "1.0")).append("\n#\n");
		sb.append("DISCID=").append(cd.getDiscID()).append('\n');
		sb.append("DTITLE=\nDYEAR=\nDGENRE=\n");
		for (int i=0; i<cd.getNumberOfTracks(); i++)
		sb.append("TTITLE").append(i).append("=\n");
		sb.append("EXTD=\n");
		for (int i=0; i<cd.getNumberOfTracks(); i++)
		sb.append("EXTT").append(i).append("=\n");
		sb.append("PLAYORDER=\n");
		return sb.toString();
	}

	static String unescape (String s)
	{
		StringBuilder sb=new StringBuilder();
		for (int i=0; i<s.length(); i++)
		{
			char c=s.charAt(i);
			if (c=='\\' && i+1<s.length())
			{
				char d=s.charAt(++i);
				sb.append(d=='n' ? '\n' : d=='t' ? '\t' : d);
			}
			else sb.append(c);
		}
		return sb.toString();
	}

	String field (String key) throws XmcdFormatException
	{
		String s=fields.get(key);
		if (s==null) throw new XmcdFormatException(key+" missing");
		return unescape(s);
	}

	/**
	 * @return the field's value, null when it is missing or empty
	 */
	String optional (String key)
	{
		String s=fields.get(key);
		return s==null || s.trim().length()==0 ? null : unescape(s);
	}

	public String getContent () {return content;}

	/**
	 * @throws XmcdFormatException when the text has no DISCID, so is no CDDB entry
	 */
	public Properties getProperties () throws XmcdFormatException
	{
		readDiscIDs();
		Properties p=new Properties();
		for (Map.Entry<String,String> e : fields.entrySet())
		p.setProperty(e.getKey(), unescape(e.getValue()));
		return p;
	}

	public String[] readDiscIDs () throws XmcdFormatException
	{
		String[] ids=field("DISCID").split(",");
		for (int i=0; i<ids.length; i++)
		ids[i]=ids[i].trim();
		if (ids[0].length()==0) throw new XmcdFormatException("DISCID empty");
		return ids;
	}

	/**
	 * @return DTITLE, "artist / title"
	 */
	public String readTitle () throws XmcdFormatException
	{
		return field("DTITLE").trim();
	}

	/**
	 * @return the part of DTITLE after " / ", or all of it
	 */
	public String readCDTitle () throws XmcdFormatException
	{
		String t=readTitle();
		int n=t.indexOf(" / ");
		return n<0 ? t : t.substring(n+3).trim();
	}

	/**
	 * @return the part of DTITLE before " / ", or all of it (the title is the artist's name)
	 */
	public String readArtist () throws XmcdFormatException
	{
		String t=readTitle();
		int n=t.indexOf(" / ");
		return n<0 ? t : t.substring(0, n).trim();
	}

	/**
	 * @return DYEAR, 0 when it is empty or missing
	 */
	public int readYear () throws XmcdFormatException
	{
		String y=optional("DYEAR");
		if (y==null) return 0;
		try {return Integer.parseInt(y.trim());}
		catch (NumberFormatException e) {throw new XmcdFormatException("DYEAR not a number: "+y);}
	}

	/**
	 * @return the disc length in seconds
	 */
	public int readLength () throws XmcdFormatException
	{
		if (discLength<0) throw new XmcdFormatException("disc length missing");
		return discLength;
	}

	public String readExtension () {return optional("EXTD");}

	public String readGenre () {return optional("DGENRE");}

	public int readNumberOfTracks () throws XmcdFormatException
	{
		int n=0;
		while (fields.containsKey("TTITLE"+n)) n++;
		if (n==0) throw new XmcdFormatException("TTITLE0 missing");
		return n;
	}

	/**
	 * @return TTITLEi, without a leading "artist / "
	 */
	public String readTrackTitle (int i) throws XmcdFormatException
	{
		String t=field("TTITLE"+i).trim();
		int n=t.indexOf(" / ");
		return n<0 ? t : t.substring(n+3).trim();
	}

	/**
	 * @return the artist of TTITLEi ("artist / title"), null when it names none
	 */
	public String readTrackArtist (int i) throws XmcdFormatException
	{
		String t=field("TTITLE"+i).trim();
		int n=t.indexOf(" / ");
		return n<0 ? null : t.substring(0, n).trim();
	}

	public String readTrackExtension (int i) {return optional("EXTT"+i);}

	/**
	 * @return the CD type from the comment lines "# Track frame offsets" and "# Disc length"
	 */
	public CDID readCDID () throws XmcdFormatException
	{
		if (offsets.isEmpty()) throw new XmcdFormatException("track frame offsets missing");
		int[] o=new int[offsets.size()];
		for (int i=0; i<o.length; i++) o[i]=offsets.get(i);
		return new CDID(o, readLength());
	}

	/**
	 * @return null when the text is a complete entry, otherwise what is wrong with it
	 */
	public String checkForErrors ()
	{
		try
		{
			CDID cd=readCDID();
			if (!Arrays.asList(readDiscIDs()).contains(cd.getDiscID()))
			return "DISCID does not list "+cd.getDiscID()+", the disc ID of the track offsets";
			if (readTitle().length()==0) return "DTITLE empty";
			if (readNumberOfTracks()!=cd.getNumberOfTracks())
			return readNumberOfTracks()+" track titles for "+cd.getNumberOfTracks()+" tracks";
			readYear();
			return null;
		}
		catch (XmcdFormatException e)
		{
			return e.getMessage();
		}
	}

	/**
	 * The CD as a composition: its title, artist (as performer), genre, year and extended data,
	 * and with withTracks its tracks (numbered from 1, with their lengths in seconds).
	 */
	public Composition extractComposition (boolean withTracks) throws XmcdFormatException
	{
		Composition c=new Composition(readCDTitle());
		String genre=readGenre();
		c.setGenre(new Genre(genre==null ? "misc" : genre));
		c.setRecordingYear(readYear());
		c.setDescription(readExtension());
		c.addContribution(new Contribution(new Resource(readArtist()), Role.PERFORMER, 1, null));
		if (withTracks)
		{
			CDID cd=readCDID();
			for (int i=0, n=readNumberOfTracks(); i<n; i++)
			{
				Track t=new Track(i+1, readTrackTitle(i),
					i<cd.getNumberOfTracks() ? cd.getTrackLength(i) : 0);
				t.setDescription(readTrackExtension(i));
				c.addTrack(t);
			}
		}
		return c;
	}
}
