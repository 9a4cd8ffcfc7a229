/*
 * Represents a titled genealogy event fixed at one instant, with an optional location and a set of
 * tags. getBeginTime and getEndTime both build a Date from the same time value. The location is
 * the only field that can change after construction, and both of its accessors lock on the
 * instance. Each tag method passes straight through to an adapter object.
 */
package com.lanrerel.genealogy;

import com.lanrerel.db.Taggable;
import com.lanrerel.math.GeoPoint;

import java.util.Collection;
import java.util.Date;

/**
 * An event at one point in time: its begin and end time are both that time.
 */
public class GEventImpl implements GEvent {
    private static final long serialVersionUID = 4391760216938546153L;

    private final String title;
    /**
     * Milliseconds since the epoch, because it is passed to the Date(long) constructor.
     */
    private final long time;
    private GeoPoint geopoint;
    private final Taggable.Adapter<GTag> tags = new Taggable.Adapter<GTag>();

    public GEventImpl(String title, long time) {
        this.title = title;
        this.time = time;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public long getTime() {
        return time;
    }

    @Override
    public synchronized GeoPoint getGeoPoint() {
        return geopoint;
    }

    public synchronized void setGeoPoint(GeoPoint gp) {
        geopoint = gp;
    }

    @Override
    public Date getBeginTime() {
        // Creates a new Date on each call, so a caller that changes the returned Date cannot alter
        // this event's time.
        return new Date(time);
    }

    @Override
    public Date getEndTime() {
        return new Date(time);
    }

    @Override
    public boolean add(GTag tag) throws IllegalArgumentException {
        return tags.add(tag);
    }

    @Override
    public boolean remove(GTag tag) {
        return tags.remove(tag);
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
    public String toString() {
        return title;
    }
}
