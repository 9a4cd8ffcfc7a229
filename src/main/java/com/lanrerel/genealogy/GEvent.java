/*
 * Bundles timing, geo-encoding, lifecycle, GTag tagging and serialization into one event contract
 * that also supplies a title.
 */
package com.lanrerel.genealogy;

import com.lanrerel.calendar.Timed;
import com.lanrerel.db.Taggable;
import com.lanrerel.math.GeoEncoded;
import com.lanrerel.util.LifeCycleObject;

import java.io.Serializable;

/**
 * A genealogy event.
 */
public interface GEvent extends Timed, GeoEncoded, LifeCycleObject, Taggable<GTag>, Serializable {
    String getTitle();
}
