package com.lanrerel;

import com.lanrerel.io.MyFile;
import com.lanrerel.util.ResourceNotFoundException;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.List;

/**
 * Holds the installed licenses and checks them. The licenses are read from the classpath resource
 * com/lanrerel/resource/licenses.dat: one or more object streams, each holding License objects
 * (or collections of them), as both {@link #store(OutputStream)} and AntBuildLicenseFile write
 * them. A license counts only with a valid signature of the vendor. The vendor's keys are not part of
 * the framework, so {@link #signLicense(License)} refuses and no signature is valid.
 */
public final class LicenseManager
{
	public static final String LICENSE_RESOURCE = "com/lanrerel/resource/licenses.dat";

	private static LicenseManager instance;

	private final List<License> licenses = new ArrayList<License>();

	private LicenseManager()
	{
	}

	/** @return the shared manager, with the licenses of the license resource installed */
	public static synchronized LicenseManager getLicenseManager()
	{
		if(instance == null)
		{
			instance = new LicenseManager();
			try
			{
				InputStream in = Settings.getResource(LICENSE_RESOURCE).openStream();
				try
				{
					instance.load(in);
				}
				finally
				{
					in.close();
				}
			}
			catch(ResourceNotFoundException ex)
			{
				// no licenses installed
			}
			catch(IOException ex)
			{
				Debug.logger.log(LicenseManager.class, ex);
			}
		}
		return instance;
	}

	/** installs every License read from the stream (appended object streams allowed) */
	public synchronized void load(InputStream in) throws IOException
	{
		Enumeration<Object> e = MyFile.objectEnumerator(in, false, null);
		while(e.hasMoreElements())
		{
			Object o = e.nextElement();
			if(o instanceof License)
				install((License)o);
			else if(o instanceof Collection)
				for(Object l : (Collection<?>)o)
					if(l instanceof License)
						install((License)l);
		}
	}

	public synchronized void install(License license)
	{
		licenses.add(license);
	}

	public synchronized void removeAllLicenses()
	{
		licenses.clear();
	}

	/**
	 * Signs the license in place with the vendor's private key.
	 * @return the signed license
	 * @throws SecurityException always here: the vendor's signing key is not part of the framework
	 */
	public License signLicense(License license) throws SecurityException
	{
		throw new SecurityException("cannot sign " + license + ": the vendor's signing key is not available");
	}

	/** writes the installed licenses as one object stream and closes the stream */
	public synchronized void store(OutputStream out) throws IOException
	{
		ObjectOutputStream oout = new ObjectOutputStream(out);
		try
		{
			for(License license : licenses)
				oout.writeObject(license);
		}
		finally
		{
			oout.close();
		}
	}

	/**
	 * @param object a String or Package naming a package, a Class, or any object whose class's
	 *            package is to be checked
	 * @throws SecurityException if no installed license with a valid signature that has not expired
	 *             covers the package
	 */
	public synchronized void checkLicense(Object object) throws SecurityException
	{
		String pkg = packageOf(object);
		if(licenses.isEmpty())
			throw new SecurityException("no license installed (package " + pkg + ")");
		String reason = "no license covers package " + pkg;
		for(License license : licenses)
		{
			if(!license.covers(pkg))
				continue;
			if(license.isExpired())
				reason = license + " has expired";
			else if(!isSignatureValid(license))
				reason = license + " has no valid signature";
			else
				return;
		}
		throw new SecurityException(reason);
	}

	private static String packageOf(Object object)
	{
		if(object instanceof String)
			return (String)object;
		if(object instanceof Package)
			return ((Package)object).getName();
		Class<?> c = object instanceof Class ? (Class<?>)object : object.getClass();
		String name = c.getName();
		int dot = name.lastIndexOf('.');
		return dot < 0 ? "" : name.substring(0, dot);
	}

	/**
	 * The vendor's key is not part of the framework, and no key is made for it: no signature can be
	 * verified, so no license counts.
	 */
	private boolean isSignatureValid(License license)
	{
		return false;
	}
}
