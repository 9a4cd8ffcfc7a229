/*
 * Detached description of a lock, filled field by field through its public fields. It carries no
 * token, so holding one does not allow releasing the lock.
 */
package com.lanrerel.db;

import com.lanrerel.calendar.Timed;
import com.lanrerel.util.DetailedString;

import java.io.Serializable;
import java.util.Date;

/**
 * Describes the lock held on a database reference: who locked it, where, when
 * and why.
 */
public class LockInfo implements Serializable, Timed, DetailedString {

	private static final long serialVersionUID = 1473476371102607274L;

	public DBReference reference;

	public String who;
	public String where;
	public long when;
	public String why;

	public long getTime() {
		return when;
	}

	public String toDetailedString() {

		// Begins with Object's default toString, the class name and hash, then appends one line
		// per field.
		StringBuilder sb = new StringBuilder(super.toString());
		sb.append("\nreference: "
				+ new DefaultDBReference(reference).toString());
		sb.append("\nwho: " + who);
		sb.append("\nwhen: " + new Date(getTime()));
		sb.append("\nwhy: " + why);

		return sb.toString();
	}
}
