/*
 * Gives a GEventImpl a fixed database id; hashCode and equals both defer to AbstractDBEntry
 * helpers, so entries hash and compare as those helpers decide.
 */
package com.lanrerel.genealogy;

import com.lanrerel.db.AbstractDBEntry;
import com.lanrerel.db.DBEntry;

public class GEventEntry extends GEventImpl implements DBEntry {
    private static final long serialVersionUID = -6368709773874201771L;
    private final Object id;

    public GEventEntry(Object id, String title, long time) {
        super(title, time);
        this.id = id;
    }

    /**
     * Final, so no subclass can report an id other than the one set at construction.
     */
    @Override
    public final Object getID() {
        return id;
    }

    @Override
    public int hashCode() {
        return AbstractDBEntry.hashEntry(this);
    }

    @Override
    public boolean equals(Object obj) {
        return AbstractDBEntry.sameEntry(this, obj);
    }
}
