package com.lanrerel.cddb;

import java.io.Serializable;

/**
 * A resource's part in a composition: its role, how important it is, and a comment.
 */
public class Contribution
	implements Serializable, Comparable<Contribution>
{
	private static final long serialVersionUID = 1790390155622478087L;
	Resource resource;
	Role role;
	int importance;
	String comment;

	public Contribution (Resource resource, Role role, int importance, String comment)
	{
		this.resource=resource;
		this.role=role;
		this.importance=importance;
		this.comment=comment;
	}

	public Resource getResource () {return resource;}
	public Role getRole () {return role;}
	public void setRole (Role role) {this.role=role;}
	public int getImportance () {return importance;}
	public String getComment () {return comment;}

	/**
	 * The more important first, then by resource.
	 */
	public int compareTo (Contribution c)
	{
		int n=Integer.compare(c.importance, importance);
		return n!=0 ? n : resource.compareTo(c.resource);
	}

	public String toString () {return resource+" ("+role+")";}
}
