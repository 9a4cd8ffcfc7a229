package com.lanrerel.cddb;

import java.io.Serializable;
import java.util.StringTokenizer;

/**
 * The identity of a CD type: its track frame offsets and its length in seconds, with the CDDB
 * disc ID computed from them (75 frames a second; the first track usually starts at frame 150).
 */
public class CDID
	implements Serializable
{
	private static final long serialVersionUID = 2286203480427520941L;
	public static final int FRAMES_PER_SECOND=75;

	int[] offsets;
	int length;
	String discID;

	/**
	 * @param offsets the frame offset of every track
	 * @param length the disc length in seconds (the lead-out frame divided by 75)
	 */
	public CDID (int[] offsets, int length)
	{
		if (offsets.length<1) throw new IllegalArgumentException("no tracks");
		this.offsets=offsets.clone();
		this.length=length;
		discID=computeDiscID();
	}

	/**
	 * Reads a query string as cd-discid prints it: "discid ntrks off1 .. offN nsecs". The disc
	 * ID is computed again from the offsets, not taken from the string.
	 */
	public CDID (String queryString)
	{
		StringTokenizer st=new StringTokenizer(queryString);
		st.nextToken();
		int n=Integer.parseInt(st.nextToken());
		offsets=new int[n];
		for (int i=0; i<n; i++)
		offsets[i]=Integer.parseInt(st.nextToken());
		length=Integer.parseInt(st.nextToken());
		if (n<1) throw new IllegalArgumentException("no tracks");
		discID=computeDiscID();
	}

	String computeDiscID ()
	{
		int n=0;
		for (int i=0; i<offsets.length; i++)
		for (int s=offsets[i]/FRAMES_PER_SECOND; s>0; s/=10)
		n+=s%10;
		int t=length-offsets[0]/FRAMES_PER_SECOND;
		long id=((long)(n%0xff)<<24) | ((long)t<<8) | offsets.length;
		return String.format("%08x", id);
	}

	public String getDiscID () {return discID;}

	public int getNumberOfTracks () {return offsets.length;}

	public int[] getTrackOffsets () {return offsets.clone();}

	/**
	 * @return the disc length in seconds
	 */
	public int getLength () {return length;}

	/**
	 * @return the length of track i (from 0) in seconds
	 */
	public int getTrackLength (int i)
	{
		int end=i+1<offsets.length ? offsets[i+1] : length*FRAMES_PER_SECOND;
		return (end-offsets[i])/FRAMES_PER_SECOND;
	}

	/**
	 * @return "discid ntrks off1 .. offN nsecs", the arguments of a CDDB query
	 */
	public String getQueryString ()
	{
		StringBuilder sb=new StringBuilder(discID).append(' ').append(offsets.length);
		for (int o : offsets)
		sb.append(' ').append(o);
		return sb.append(' ').append(length).toString();
	}

	public boolean equals (Object o)
	{
		if (!(o instanceof CDID)) return false;
		CDID cd=(CDID)o;
		return length==cd.length && java.util.Arrays.equals(offsets, cd.offsets);
	}

	public int hashCode () {return discID.hashCode();}

	public String toString () {return discID;}
}
