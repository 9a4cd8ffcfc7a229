package com.lanrerel.crm;

import com.lanrerel.db.DBEntry;
import com.lanrerel.db.DefaultSpecialRelationship;
import com.lanrerel.db.EntryRelationship;
import com.lanrerel.db.Stub;

/**
 * A {@code FriendsEntry} object describes a relation between two objects
 * implementing {@code DBEntry}. This kind of relationship exists when one
 * {@code DBEntry} object wants to state that another {@code DBEntry} object is
 * its friend. It says that one object has another object as "Bekannter"
 * (somebody he knows).
 * 
 * @param <T> the type of objects which are in this relationship.
 * @see DBEntry
 */
public abstract class FriendsEntry<T extends DBEntry> extends
	DefaultSpecialRelationship<T, T, String>
{
    private static final long serialVersionUID = 7230988978692523949L;
    
    /** the standard type for all "Bekannte" */
    public static final String TYPE = "Bekannter";
    
    public FriendsEntry(Object id, Stub<T> person1, Stub<T> person2)
    {
	super(id, person1, person2, TYPE);
    }

    public FriendsEntry(Object id, EntryRelationship er, Class<T> type)
    {
	this(id, Stub.makeStub(er.getFromReference(), type),
	        Stub.makeStub(er.getToReference(), type));
	setComment(er.getComment());
	if (!er.getFromReference().getReferenceClass().equals(type))
	{
	    throw new IllegalArgumentException("not the correct type: "
		    + er.getFromReference().getReferenceClass());
	}
	if (!er.getToReference().getReferenceClass().equals(type))
	{
	    throw new IllegalArgumentException("not the correct type: "
		    + er.getToReference().getReferenceClass());
	}
    }
}
