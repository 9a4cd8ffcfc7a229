/*
 * Reads values through Settings and Version, and checks that a system property of the same name
 * overrides default.properties only while it is set. It also checks that a set property reads back
 * as true, that a missing resource throws, and how Debug.find searches a cause chain.
 */
package com.lanrerel;

import static org.junit.Assert.*;

import com.lanrerel.util.ResourceNotFoundException;

import java.io.IOException;

import javax.imageio.ImageIO;

import org.junit.Test;

/** Settings from default.properties, system properties first, resources, Version, Debug. */
public class SettingsTest
{
	@Test
	public void settingsResourcesAndVersion() throws Exception
	{
		assertEquals("Example Vendor Java Framework", Version.getApplicationName());
		assertEquals("0.9.0 beta", Version.getReleaseVersion());
		assertTrue(Version.getBuildNumber() > 0);
		assertEquals("cmd.exe\t/c", Settings.getProperty("application.startCommand"));
		assertEquals("fallback", Settings.getProperty("no.such.key", "fallback"));

		// a JVM system property of the same name takes precedence, also in the live properties
		System.setProperty("NTPClient.server", "127.0.0.1");
		try
		{
			assertEquals("127.0.0.1", Settings.getProperty("NTPClient.server"));
			assertEquals("127.0.0.1", Settings.getProperties().getProperty("NTPClient.server", "x"));
		}
		finally
		{
			// Clearing the property restores the value from default.properties, which the next
			// assertion checks.
			System.clearProperty("NTPClient.server");
		}
		assertEquals("pool.ntp.org", Settings.getProperty("NTPClient.server"));
		Settings.setProperty("test.key", "yes");
		assertTrue(Settings.isValueTrue(Settings.getProperty("test.key")));
		// isValueTrue judges the text it is given, so a key name passed by mistake counts as
		// false.
		assertFalse(Settings.isValueTrue("test.key"));
		assertFalse(Settings.isValueTrue(null));

		assertNotNull(ImageIO.read(Settings.getResource("com/lanrerel/resource/image/sun/general/Save16.gif")));
		try
		{
			// A missing resource throws ResourceNotFoundException instead of returning null.
			Settings.getResource("com/lanrerel/resource/image/none.gif");
			fail();
		}
		catch(ResourceNotFoundException expected)
		{
		}

		IOException cause = new IOException("inner");
		// find walks the causes two levels down and returns the very instance; with no matching
		// cause, it returns null.
		assertSame(cause, Debug.find(new RuntimeException(new IllegalStateException(cause)), IOException.class));
		assertNull(Debug.find(new RuntimeException("x"), IOException.class));
	}
}
