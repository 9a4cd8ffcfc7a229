/*
 * A database entry that links two non-empty references through a mandatory relation type, with an
 * optional option value, comment and begin and end times. The references, type and direction are
 * fixed at construction, while the option, comment and times can be changed through setters.
 * sameAs compares two relationships by content while ignoring their IDs, and isBroken checks that
 * both ends still exist in a given database. For bidirectional relationships,
 * getReverseRelationship returns a live view with the ends swapped.
 */
package com.lanrerel.db;

import com.lanrerel.util.Misc;

import java.util.Date;

public class DefaultEntryRelationship extends AbstractDBEntry implements EntryRelationship {
	
	private static final long serialVersionUID = -5627526081404082856L;

	private final DBReference fromReference;
	private final DBReference toReference;
	private final Object type;
	/**
	 * option, comment and the two times are the only mutable state; the option setter and the time
	 * accessors are synchronized on this object.
	 */
	private Object option;
	private String comment;
	private final boolean bidirectional;
	private Date beginTime;
	private Date endTime;
	
	/**
	 * public copy constructor
	 */
	public DefaultEntryRelationship(Object id, EntryRelationship er) throws IllegalArgumentException {
		// takes the new ID from the argument rather than from er, and copies the mutable fields
		// through the setters only after the main constructor has validated the references and
		// type.
		this(id, er.getFromReference(), er.getToReference(), er.getRelationType(), er.isBidirectional());
		setBeginTime(er.getBeginTime());
		setEndTime(er.getEndTime());
		setRelationOption(er.getRelationOption());
		setComment(er.getComment());
	}
	
	/**
	 * Constructs a unidirectional relationship from one entry to another entry
	 */
	public DefaultEntryRelationship(Object id, DBReference fromReference, DBReference toReference, Object type) {
		this(id, fromReference, toReference, type, false);
	}
	
	/**
	 * Constructs a relationship from one entry to another entry
	 */
	public DefaultEntryRelationship(Object id, DBReference fromReference, DBReference toReference, Object type, boolean bidirectional) {
		// validation runs after super(id): an empty reference gives IllegalArgumentException, a
		// half-filled one gives InconsistentContentException from isEmpty, and a null type gives
		// NullPointerException.
		super(id);
		
		if (DefaultDBReference.isEmpty(fromReference) || DefaultDBReference.isEmpty(toReference))
			throw new IllegalArgumentException("empty reference not allowed");
		
		if (type == null)
			throw new NullPointerException();
		
		this.fromReference = fromReference;
		this.toReference = toReference;
		this.type = type;
		this.bidirectional = bidirectional;
	}
	
	/**
	 * returns true when one of the references is missing in the database
	 */
	public boolean isBroken(Database<?> db) throws DatabaseException {
		// the from end is checked first and true is returned as soon as either end is missing;
		// errors from DBUtils.exists propagate.
		if (!DBUtils.exists(db, getFromReference())) return true;
		if (!DBUtils.exists(db, getToReference())) return true;
		
		return false;
	}	
	
	/**
	 * returns true if two entry relationships contain the same references and types;
	 * ignores the relationship ID.
	 * if "allFields"==true, directionality, option, begin/end time and comment must also be the same
	 */
	public boolean sameAs(EntryRelationship rel, boolean allFields) {
		// check to and from references
		if (!DefaultDBReference.sameReference(rel.getFromReference(), getFromReference()))
			return false;
		if (!DefaultDBReference.sameReference(rel.getToReference(), getToReference()))
			return false;
		// the type is compared with the other relationship's equals, so that type must be
		// non-null.
		if (!rel.getRelationType().equals(getRelationType()))
			return false;
		
		// with allFields false, only the two ends and the type take part in the comparison.
		if (!allFields) return true;
		
		// XOR is true when exactly one of the two is bidirectional.
		if (rel.isBidirectional() ^ isBidirectional())
			return false;
		
		if (!Misc.same(rel.getRelationOption(), getRelationOption()))
			return false;
		
		if (!Misc.same(rel.getBeginTime(), getBeginTime()))
			return false;
		if (!Misc.same(rel.getEndTime(), getEndTime()))
			return false;
		if (!Misc.same(rel.getComment(), getComment()))
			return false;
		
		return true;
	}

	/**
	 * returns the relation for the other direction
	 * always returns null for unidirectional relations
	 */
	public EntryRelationship getReverseRelationship() {
		// unidirectional relationships have no reverse.
		if (!bidirectional) return null;
		
		// the anonymous view reads the outer fields on each call, so later setter changes show
		// through; it keeps this relationship's ID and swaps only the from and to references.
		return new EntryRelationship() {
			private static final long serialVersionUID = -7092868238337107945L;

			@Override
			public String getComment() {
				return comment;
			}

			@Override
			public DBReference getFromReference() {
				return toReference;
			}

			@Override
			public Object getRelationType() {
				return type;
			}

			@Override
			public DBReference getToReference() {
				return fromReference;
			}

			@Override
			public Object getID() {
				return DefaultEntryRelationship.this.getID();
			}

			@Override
			public boolean isBidirectional() {
				return bidirectional;
			}

			@Override
			public Object getRelationOption() {
				return option;
			}

			@Override
			public Date getBeginTime() {
				return beginTime;
			}

			@Override
			public Date getEndTime() {
				return endTime;
			}			
		};
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("Relationship: ");
		// each end is rendered with its own reference toString, for example
		// "DBReference:class=...;id=...;string=...".
		sb.append(fromReference.toString() + " -> ");
		sb.append(toReference.toString());
		sb.append(" (" + type.toString() + ")");
		return sb.toString();
	}

	@Override
	public boolean isBidirectional() {
		return bidirectional;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}
	
	@Override
	public String getComment() {
		return comment;
	}

	@Override
	public DBReference getFromReference() {
		return fromReference;
	}
	
	public String getFromReferenceString() {
		return fromReference.getReferenceString();
	}

	@Override
	public Object getRelationType() {
		return type;
	}

	@Override
	public DBReference getToReference() {
		return toReference;
	}
	
	public String getToReferenceString() {
		return toReference.getReferenceString();
	}

	@Override
	public Object getRelationOption() {
		return option;
	}

	public synchronized void setRelationOption(Object option) throws IllegalArgumentException, UnsupportedOperationException {
		this.option = option;
	}

	@Override
	public synchronized Date getBeginTime() {
		return beginTime;
	}
	
	public synchronized void setBeginTime(Date beginTime) {
		this.beginTime = beginTime;
	}

	@Override
	public synchronized Date getEndTime() {
		return endTime;
	}
	
	public synchronized void setEndTime(Date endTime) {
		this.endTime = endTime;
	}
}
