/*
 * Holds a note's time in epoch milliseconds, an optional document reference and free text. Setters
 * are synchronized, but getters read the fields directly.
 */
package com.lanrerel.db;

import java.util.Date;

public class ProtocolNoteEntry extends AbstractDBEntry implements ProtocolNote {
	private static final long serialVersionUID = 1080551065025088262L;
	private long time;
	private DBReference ref;
	private String notes;

	public ProtocolNoteEntry(Object id) {
		// Without an explicit time, the note is stamped with the current system time.
		this(id, System.currentTimeMillis());
	}

	public ProtocolNoteEntry(Object id, long time) {
		super(id);
		this.time = time;
	}

	protected synchronized void setTime(long time) {
		this.time = time;
	}

	@Override
	public long getTime() {
		return time;
	}

	public Date getDate() {
		return new Date(time);
	}

	@Override
	public DBReference getDocumentReference() {
		return ref;

	}

	public synchronized void setDocumentReference(DBReference ref) {
		this.ref = ref;
	}

	public String getDocumentString() {
		// Returns null when no reference is set.
		return ref == null ? null : ref.getReferenceString();
	}

	@Override
	public String getNotes() {
		return notes;
	}

	public synchronized void setNotes(String notes) {
		this.notes = notes;
	}
}
