/*
 * Carries a vCard's reference id, which goes to the AbstractDBEntry superclass, with its display
 * name and etag, and sorts cards by their display text.
 */
package com.lanrerel.webdav;

import com.lanrerel.db.AbstractDBEntry;

import java.text.Collator;

/**
 * Header information of a vCard: its reference id, display name and etag.
 * 
 */
public class CardHeader extends AbstractDBEntry implements Comparable<CardHeader> {
	private static final long serialVersionUID = 3338578298556182002L;
	String name;
	String etag;

	public CardHeader(String refId, String name, String etag) {
		super(refId);
		this.name = name;
		this.etag = etag;
	}
	
	public synchronized String getName() {
		return name;
	}
	
	public synchronized String getEtag() {
		return etag;
	}
	
	public String toString() {
		return name == null ? getID().toString() : name;
	}
	
	/**
	 * Collator.getInstance() uses the default locale's collation rules, so the order follows that
	 * locale rather than raw character codes; a card with a null name sorts by its id text.
	 */
	public int compareTo(CardHeader o) {
		return Collator.getInstance().compare(toString(), o.toString());
	}
	
}
