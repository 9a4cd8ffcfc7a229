package com.lanrerel.db;

import com.lanrerel.util.LifeCycleObject;

/**
 * An EntryRelationship represents a directed relationship from one entry to
 * another entry of the same or different type. It is also possible to create a
 * self reference with the same 'from' and 'to' objects. Two kinds of relations
 * can be distinguished: The (configurable) relationship type and the
 * associated option. The type represents a kind of relationship and the
 * option allows for refined associations. Both properties must either be serializable
 * or instances of the Code class. The comment can be used for addional comments.
 * 
 * @see DBReference
 */
public interface EntryRelationship extends DBEntry, LifeCycleObject {
	
	/**
	 * @return a reference to the 'from' entry of the relationship
	 */
	public DBReference getFromReference();

	/**
	 * @return a reference to the 'to' entry of the relationship
	 */
	public DBReference getToReference();

	/**
	 * Returns the relation type. This relation type
	 * must implement the hashCode and equals() methods to allow arbitrary
	 * relation type objects. On the other hand, the type should be immutable.
	 * 
	 * @return the relation type
	 */
	public Object getRelationType();

	/**
	 * Returns the relation option. This object
	 * must implement the hashCode and equals() methods to allow arbitrary
	 * relation option objects. On the other hand, the type should be immutable.
	 * 
	 * @return the relation option
	 */
	public Object getRelationOption();

	/**
	 * Returns an optional comment. The primary purpose of this utility
	 * are comments for user viewing purposes. The comment is not relevant
	 * in terms of equality, hash code or ID behavior
	 * 
	 * @return the optional comment
	 */
	public String getComment();

	/**
	 * Determines if the relation is bidirectional or just from 'from to
	 * to'.
	 * 
	 * @return <code>true</code> if the relation is bidirectional
	 */
	public boolean isBidirectional();
}
