/*
 * Names a contributor; equality needs the exact same class and a case-sensitive name match, while
 * ordering ignores case.
 */
package com.lanrerel.cddb;

import java.io.Serializable;

/**
 * Someone or something contributing to a composition: a person, an orchestra, a band.
 */
public class Resource
	implements Serializable, Comparable<Resource>
{
	private static final long serialVersionUID = 8719592802883398121L;
	String name;

	public Resource (String name)
	{
		if (name==null) throw new NullPointerException();
		this.name=name;
	}

	public int compareTo (Resource r) {return String.CASE_INSENSITIVE_ORDER.compare(name, r.name);}

	public boolean equals (Object o)
	{
		// Because the classes must match, a Group and a plain Resource with the same name are
		// unequal.
		return o!=null && o.getClass()==getClass() && name.equals(((Resource)o).name);
	}

	public int hashCode () {return name.hashCode();}

	public String toString () {return name;}
}
