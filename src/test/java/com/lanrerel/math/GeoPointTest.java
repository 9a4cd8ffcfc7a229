package com.lanrerel.math;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.Test;

/**
 * J43: geo points parsed, measured, written to XML and shown on maps.
 */
public class GeoPointTest {

	@Test
	public void parseDistanceXmlAndMaps() throws Exception {
		GeoPoint erlangen = new GeoPoint("49.5897, 11.0120");
		assertEquals(new GeoPoint(49.5897, 11.0120), erlangen);
		// one degree along a meridian is 60 nautical miles, given here in statute miles
		assertEquals(69.09, new GeoPoint(0, 0).distanceTo(new GeoPoint(1, 0)), 0.01);

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		erlangen.exportXML(out);
		GeoPoint read = new GeoPoint(0, 0);
		read.importXML(new ByteArrayInputStream(out.toByteArray()));
		assertEquals(erlangen, read);

		assertEquals("http://www.openstreetmap.org/?lat=49.5897&lon=11.0120&zoom=16&layers=M", erlangen.openStreetMapURL().toString());
		assertEquals("http://maps.google.com/maps?ie=UTF8&ll=49.5897,11.0120", erlangen.googleURL().toString());
	}
}
