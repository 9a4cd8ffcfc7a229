package com.lanrerel.genealogy;

import com.lanrerel.db.DefaultSpecialRelationship;
import com.lanrerel.db.EntryRelationship;
import com.lanrerel.db.Stub;

/**
 * Represents a genealogical relation between two persons.
 * 
 */
public class GPersonRelation extends DefaultSpecialRelationship<GPerson, GPerson, GPersonRelationType> {
    private static final long serialVersionUID = -1347043701198224193L;

    public GPersonRelation(Object id, Stub<GPerson> fromReference, Stub<GPerson> toReference, GPersonRelationType type) {
        // The direction follows the type, so SPOUSE and PARTNER are bidirectional; a null type
        // throws NullPointerException.
        super(id, fromReference, toReference, type, type.isBidirectional());
    }

    /**
     * Builds the relation from a row read by GPersonRelationStore, whose type column holds the type's name.
     */
    public GPersonRelation(Object id, EntryRelationship er) {
        this(id, Stub.makeStub(er.getFromReference(), GPerson.class), Stub.makeStub(er.getToReference(), GPerson.class),
                GPersonRelationType.valueOf(er.getRelationType().toString()));
        setComment(er.getComment());
        setBeginTime(er.getBeginTime());
        setEndTime(er.getEndTime());
    }
}
