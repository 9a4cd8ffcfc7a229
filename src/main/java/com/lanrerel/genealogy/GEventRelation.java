package com.lanrerel.genealogy;

import com.lanrerel.db.DefaultSpecialRelationship;
import com.lanrerel.db.Stub;

/**
 * Represents a relation between a person and an event, qualified by a role.
 */
public class GEventRelation<P extends GPerson, E extends GEventEntry, R> extends DefaultSpecialRelationship<P, E, R> {
    private static final long serialVersionUID = 1L;

    /**
     * The role may be any type; unlike GPersonRelation, no direction flag is passed on.
     */
    public GEventRelation(Object id, Stub<P> fromReference, Stub<E> toReference, R role) {
        super(id, fromReference, toReference, role);
    }
}
