package com.lanrerel.db;

/**
 * Marker interface for relationships that can be handled by special database store implementations.
 * @param <F> the type of the start entry which must be a store in the given database
 * @param <T> the type of the end entry which must be a store in the given database
 * @param <R> the type of relationship which depends on the implementation
 * 
 */
public interface SpecialRelationship<F extends DBEntry,T extends DBEntry,R> extends EntryRelationship {
	
	/**
	 * Relationships always point from the start reference to the end reference.
	 * Start and end entries can be equal.
	 */
	Stub<F> getFromReference();

	/**
	 * Relationships always point from the start reference to the end reference.
	 * Start and end entries can be equal.
	 */
	Stub<T> getToReference();

	/**
	 * Returns the type of a specific relationship instance.
	 * This is still independent from the direction of the relationship.
	 */
	@Override
	R getRelationType();

}
