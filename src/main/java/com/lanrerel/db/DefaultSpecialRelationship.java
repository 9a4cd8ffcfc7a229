/*
 * Narrows DefaultEntryRelationship so that both ends are typed stubs and the relation type is a
 * typed value R. The direct constructors take Stub arguments, so the stored references are stubs,
 * and the getters cast the inherited values back to the generic types.
 */
package com.lanrerel.db;

public class DefaultSpecialRelationship<F extends DBEntry, T extends DBEntry, R>
		extends DefaultEntryRelationship 
		implements SpecialRelationship<F, T, R> {
	
	private static final long serialVersionUID = 8014527743807960935L;
	
	/**
	 * public copy constructor
	 */
	public DefaultSpecialRelationship(Object id, EntryRelationship er) throws IllegalArgumentException {
		// the casts to Stub check only the raw type at runtime, because F, T and R are erased; a
		// source whose ends are not Stubs fails here with ClassCastException.
		this(id, (Stub<F>) er.getFromReference(), (Stub<T>) er.getToReference(),
				(R) er.getRelationType(), er.isBidirectional());
		setBeginTime(er.getBeginTime());
		setEndTime(er.getEndTime());
		setRelationOption(er.getRelationOption());
		setComment(er.getComment());
	}
	
	public DefaultSpecialRelationship(Object id, Stub<F> fromReference, Stub<T> toReference, R type) {
		this(id, fromReference, toReference, type, false);
	}
	
	public DefaultSpecialRelationship(Object id, Stub<F> fromReference, Stub<T> toReference, R type, boolean bidirectional) {
		super(id, fromReference, toReference, type, bidirectional);
	}

	@Override
	public Stub<F> getFromReference() {
		// unchecked cast of the stored reference, which the constructors fill with a Stub.
		return (Stub<F>) super.getFromReference();
	}

	@Override
	public Stub<T> getToReference() {
		return (Stub<T>) super.getToReference();
	}

	@Override
	public R getRelationType() {
		return (R) super.getRelationType();
	}
}
