package com.lanrerel.cddb;

import java.io.Serializable;

/**
 * A genre of music, compared by name without regard to case.
 */
public class Genre
	implements Serializable, Comparable<Genre>
{
	private static final long serialVersionUID = 6164564893917282853L;
	static final String[] KNOWN={"blues", "classical", "country", "data", "folk", "jazz", "misc",
		"newage", "reggae", "rock", "soundtrack"};

	String name;

	public Genre (String name)
	{
		if (name==null) throw new NullPointerException();
		this.name=name;
	}

	/**
	 * @return the genres of the CDDB categories, sorted
	 */
	public static Genre[] getKnownGenres ()
	{
		Genre[] g=new Genre[KNOWN.length];
		for (int i=0; i<g.length; i++) g[i]=new Genre(KNOWN[i]);
		return g;
	}

	public int compareTo (Genre g) {return name.compareToIgnoreCase(g.name);}

	public boolean equals (Object o) {return o instanceof Genre && name.equalsIgnoreCase(((Genre)o).name);}

	public int hashCode () {return name.toLowerCase().hashCode();}

	public String toString () {return name;}
}
