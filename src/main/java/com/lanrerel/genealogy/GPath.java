package com.lanrerel.genealogy;

import com.lanrerel.db.Stub;

import java.util.List;

/**
 * A genealogy relationship path between two persons.
 * 
 */
public interface GPath {
    Stub<GPerson> getStart();

    Stub<GPerson> getEnd();

    /**
     * Relations that link the start person to the end person.
     */
    List<GPersonRelation> getRelationPath();

    GRelationStatus getRelationStatus();
}
