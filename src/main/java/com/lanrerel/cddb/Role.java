/*
 * Identifies a part in a composition by name. The constants are ready-made roles, and a Role built
 * with the same name equals them, since equality, hashing and ordering all use the case-sensitive
 * name.
 */
package com.lanrerel.cddb;

import java.io.Serializable;

/**
 * The part a resource plays in a composition.
 */
public class Role
	implements Serializable, Comparable<Role>
{
	private static final long serialVersionUID = -2262150616244287659L;
	public static final Role PERFORMER=new Role("performer");
	public static final Role COMPOSER=new Role("composer");
	public static final Role CONDUCTOR=new Role("conductor");
	public static final Role LYRICIST=new Role("lyricist");
	public static final Role ARRANGER=new Role("arranger");
	public static final Role PRODUCER=new Role("producer");
	public static final Role SOLOIST=new Role("soloist");

	String name;

	public Role (String name)
	{
		if (name==null) throw new NullPointerException();
		this.name=name;
	}

	/**
	 * A new array is built on each call, so changing the returned array does not affect later
	 * calls.
	 */
	public static Role[] getKnownRoles ()
	{
		return new Role[] {PERFORMER, COMPOSER, CONDUCTOR, LYRICIST, ARRANGER, PRODUCER, SOLOIST};
	}

	public int compareTo (Role r) {return name.compareTo(r.name);}

	public boolean equals (Object o) {return o instanceof Role && name.equals(((Role)o).name);}

	public int hashCode () {return name.hashCode();}

	public String toString () {return name;}
}
