/*
 * Lets an object report its location as a GeoPoint through one getter.
 */
package com.lanrerel.math;

public interface GeoEncoded {
    GeoPoint getGeoPoint();
}
