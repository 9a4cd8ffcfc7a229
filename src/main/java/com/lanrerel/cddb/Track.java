package com.lanrerel.cddb;

import java.io.Serializable;

/**
 * A track of a composition: its number, title, length in seconds and a description.
 */
public class Track
	implements Serializable, Comparable<Track>
{
	private static final long serialVersionUID = -5106306245547012232L;
	int trackNo;
	String title;
	int length;
	String description;

	public Track (int trackNo, String title, int length)
	{
		this.trackNo=trackNo;
		this.title=title;
		this.length=length;
	}

	public int getTrackNo () {return trackNo;}
	public String getTitle () {return title;}
	public void setTitle (String title) {this.title=title;}

	/**
	 * @return the length in seconds
	 */
	public Integer getLength () {return length;}
	public String getDescription () {return description;}
	public void setDescription (String description) {this.description=description;}

	public int compareTo (Track t) {return Integer.compare(trackNo, t.trackNo);}

	public String toString () {return trackNo+" "+title;}
}
