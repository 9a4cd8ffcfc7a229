package com.lanrerel.cddb;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A resource made of other resources, such as a band or an orchestra. A group may not contain
 * itself, directly or through its member groups.
 */
public class Group
	extends Resource
{
	private static final long serialVersionUID = -4180592776045390449L;
	Set<Resource> members=new LinkedHashSet<Resource>();

	public Group (String name)
	{
		super(name);
	}

	/**
	 * @throws RecursiveCycleException when r is this group or a group containing it
	 */
	public void addMember (Resource r)
	{
		if (r==this || (r instanceof Group && ((Group)r).contains(this)))
		throw new RecursiveCycleException(this);
		members.add(r);
	}

	/**
	 * @return whether r is a member of this group or of one of its member groups
	 */
	public boolean contains (Resource r)
	{
		for (Resource m : members)
		if (m==r || (m instanceof Group && ((Group)m).contains(r))) return true;
		return false;
	}
}
