/*
 * Records a note about one person at a given time, with an optional place name and geographic
 * point, and keeps its tags in a Taggable.Adapter. The person stub doubles as the document
 * reference of the ProtocolNote contract. The constructor goes through the setters, so the initial
 * person passes the same Stub.verify check as any later change.
 */
package com.lanrerel.genealogy;

import com.lanrerel.db.AbstractDBEntry;
import com.lanrerel.db.ProtocolNote;
import com.lanrerel.db.Stub;
import com.lanrerel.db.Taggable;
import com.lanrerel.math.GeoEncoded;
import com.lanrerel.math.GeoPoint;

import java.util.Collection;

/**
 * a personal blog entry at an exact time.
 * 
 */
public class GPersonalBlogEntry extends AbstractDBEntry implements ProtocolNote, GeoEncoded, Taggable<GTag> {
    private static final long serialVersionUID = 2422040670844563901L;

    private Stub<GPerson> person;
    private long time;
    private String location;
    private GeoPoint geopoint;
    private String notes;
    /**
     * Package-private tag holder; add, remove, isTagged and getTags forward to it unchanged, so
     * its handling of duplicate or invalid tags is exactly what callers see.
     */
    Taggable.Adapter<GTag> tags = new Taggable.Adapter<GTag>();

    public GPersonalBlogEntry(Object id, Stub<GPerson> person, long time, String notes) {
        super(id);
        setPerson(person);
        setTime(time);
        setNotes(notes);
    }

    /**
     * @see #getPerson()
     */
    @Override
    public Stub<GPerson> getDocumentReference() {
        return getPerson();
    }

    public Stub<GPerson> getPerson() {
        return person;
    }

    public synchronized void setPerson(Stub<GPerson> person) {
        // The stub is checked with Stub.verify against GPerson.class, and the value verify
        // returns, not the argument itself, is what gets stored.
        this.person = Stub.verify(person, GPerson.class);
    }

    @Override
    public synchronized long getTime() {
        return time;
    }

    public synchronized void setTime(long time) {
        this.time = time;
    }

    public String getLocation() {
        return location;
    }

    public synchronized void setLocation(String location) {
        this.location = location;
    }

    @Override
    public GeoPoint getGeoPoint() {
        return geopoint;
    }

    public synchronized void setGeoPoint(GeoPoint gp) {
        geopoint = gp;
    }

    @Override
    public synchronized String getNotes() {
        return notes;
    }

    public synchronized void setNotes(String notes) {
        this.notes = notes;
    }

    @Override
    public boolean add(GTag tag) throws IllegalArgumentException {
        return tags.add(tag);
    }

    @Override
    public Collection<GTag> getTags() {
        return tags.getTags();
    }

    @Override
    public boolean isTagged(GTag tag) {
        return tags.isTagged(tag);
    }

    @Override
    public boolean remove(GTag tag) {
        return tags.remove(tag);
    }
}
