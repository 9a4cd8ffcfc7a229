/*
 * Checks that license enforcement holds under every setup tried: the check fails with no license
 * installed, signing fails, and a stored file with one more license appended loads and stores back
 * as three entries. Those unsigned licenses still fail the check, with a message about the
 * signature. An expired license fails with a message about expiry. The LicenseManager is one
 * shared instance, so its licenses are cleared after each test.
 */
package com.lanrerel;

import static org.junit.Assert.*;

import com.lanrerel.io.MyFile;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The license check stays in force, whatever licenses are installed. */
public class LicenseTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@After
	public void clear()
	{
		// Installed licenses live in the shared manager and would otherwise carry over into later
		// tests.
		LicenseManager.getLicenseManager().removeAllLicenses();
	}

	@Test
	public void checkAndSigningRefuse() throws Exception
	{
		try
		{
			Settings.checkLicense(this);
			fail("licensed without a license");
		}
		catch(SecurityException expected)
		{
		}

		LicenseManager lm = LicenseManager.getLicenseManager();
		License everything = new License((String)null, "test", null, -1, true);
		try
		{
			lm.signLicense(everything);
			fail("signed without the vendor's key");
		}
		catch(SecurityException expected)
		{
		}

		// a file as Build stores it, followed by a license appended as AntBuildLicenseFile does
		lm.removeAllLicenses();
		lm.install(everything);
		// 86400000 ms is one day, so this license is still valid when it is checked.
		lm.install(new License("com.lanrerel", "test", new Date(System.currentTimeMillis() + 86400000L), -1, true));
		File file = tmp.newFile("licenses.dat");
		lm.store(new FileOutputStream(file));
		new MyFile(file).writeObject(new License("com.lanrerel.util", "appended", null, 5, false), true);
		lm.removeAllLicenses();
		// Loading the file must read both what store wrote and the object appended after it.
		lm.load(new FileInputStream(file));
		ByteArrayOutputStream stored = new ByteArrayOutputStream();
		lm.store(stored);
		// Reading store's output back as a stream of objects shows all three licenses survived,
		// with the appended one last.
		List<Object> loaded = Collections.list(MyFile.objectEnumerator(new ByteArrayInputStream(stored.toByteArray()), false, null));
		assertEquals(3, loaded.size());
		assertTrue(loaded.get(2).toString().contains("issued for appended"));

		// unsigned licenses do not count
		try
		{
			Settings.checkLicense("com.lanrerel.util");
			fail("an unsigned license counted");
		}
		catch(SecurityException ex)
		{
			// The refusal must name the signature as its reason, not some other failure.
			assertTrue(ex.getMessage(), ex.getMessage().contains("signature"));
		}
		// and one that has expired is refused for that reason
		lm.removeAllLicenses();
		// new Date(0) is the 1970 epoch, so this license expired long ago.
		lm.install(new License("com.lanrerel", "old", new Date(0), -1, true));
		try
		{
			lm.checkLicense(this);
			fail("an expired license counted");
		}
		catch(SecurityException ex)
		{
			assertTrue(ex.getMessage(), ex.getMessage().contains("expired"));
		}
	}
}
