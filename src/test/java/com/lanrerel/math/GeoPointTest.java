/*
 * Checks GeoPoint parsing from "latitude, longitude" text, distances, equality and hash codes, XML
 * export and import, and the map links built from a point.
 */
package com.lanrerel.math;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.lanrerel.util.FormatException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.Test;

/**
 * Geo points parsed, measured, written to XML and shown on maps.
 */
public class GeoPointTest {

	@Test
	public void parseDistanceXmlAndMaps() throws Exception {
		GeoPoint erlangen = new GeoPoint("49.5897, 11.0120");
		assertEquals(new GeoPoint(49.5897, 11.0120), erlangen);
		// one degree along a meridian is 60 nautical miles, given here in statute miles
		assertEquals(69.09, new GeoPoint(0, 0).distanceTo(new GeoPoint(1, 0)), 0.01);
		GeoPoint south = new GeoPoint("-83.0303, 11.591");
		assertEquals(0.0, south.distanceTo(south), 0.01);
		// Trailing zeros change nothing: 49.58970 and 11.012 parse to the same values, so the hash
		// codes match.
		assertEquals(new GeoPoint("49.58970, 11.012").hashCode(), erlangen.hashCode());
		try {
			// A single number lacks the longitude and is rejected.
			new GeoPoint("49.5897");
			fail("FormatException expected");
		} catch (FormatException expected) {
		}

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		erlangen.exportXML(out);
		// The target starts at 0, 0, so equality afterwards shows importXML replaced both
		// coordinates.
		GeoPoint read = new GeoPoint(0, 0);
		read.importXML(new ByteArrayInputStream(out.toByteArray()));
		assertEquals(erlangen, read);

		// Both links show the longitude as 11.0120, so coordinates are printed with four decimals,
		// not in the double's shortest form.
		assertEquals("http://www.openstreetmap.org/?lat=49.5897&lon=11.0120&zoom=16&layers=M", erlangen.openStreetMapURL().toString());
		assertEquals("http://maps.google.com/maps?ie=UTF8&ll=49.5897,11.0120", erlangen.googleURL().toString());
	}
}
