/*
 * Database entry describing one lock on a DBReference: who took it, where, the time in
 * milliseconds, why, and the token needed to release it. All fields are final, and the time is
 * exposed both as a long for Timed and as a Date.
 */
package com.lanrerel.db;

import com.lanrerel.calendar.Timed;

import java.util.Date;

public class LockEntry extends AbstractDBEntry implements Timed {

	private static final long serialVersionUID = -1443551612289824365L;

	private final DBReference ref;
	private final String who, where;
	private final long when;
	private final String why, token;

	public LockEntry(Object id, DBReference ref, String who, String where,
			long when, String why, String token) {

		super(id);
		// The token is mandatory. The other values may be null.
		if (token == null)
			throw new NullPointerException("token must not be null");

		this.ref = ref;
		this.who = who;
		this.where = where;
		this.when = when;
		this.why = why;
		this.token = token;
	}

	public DBReference getReference() {
		return ref;
	}

	public String getWho() {
		return who;
	}

	public String getWhere() {
		return where;
	}

	public String getWhy() {
		return why;
	}

	public Date getWhen() {
		return new Date(getTime());
	}

	public long getTime() {
		return when;
	}

	public String getToken() {
		return token;
	}
}
