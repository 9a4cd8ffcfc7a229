/*
 * A timestamped note that points to a document reference.
 */
package com.lanrerel.db;

import com.lanrerel.calendar.Timed;

import java.io.Serializable;

public interface ProtocolNote extends Serializable, Timed {
	public DBReference getDocumentReference();

	public String getNotes();
}
