package com.lanrerel;

import com.lanrerel.util.ResourceNotFoundException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Properties;

/**
 * The framework's settings: the properties read from the classpath resource
 * com/lanrerel/resource/default.properties, the class loader for resources and the current
 * directory of file dialogs. A JVM system property of the same name takes precedence over a
 * loaded value, so a run can point a setting (for example a host) elsewhere.
 */
public final class Settings
{
	public static final String DEFAULT_PROPERTIES = "com/lanrerel/resource/default.properties";

	private static final Properties properties = new Properties()
	{
		private static final long serialVersionUID = 1L;

		@Override
		public String getProperty(String key)
		{
			String value = System.getProperty(key);
			return value != null ? value : super.getProperty(key);
		}
	};
	private static File currentDirectory;

	static
	{
		try
		{
			InputStream in = getResource(DEFAULT_PROPERTIES).openStream();
			try
			{
				properties.load(in);
			}
			finally
			{
				in.close();
			}
		}
		catch(IOException | ResourceNotFoundException ex)
		{
			// Without the defaults every getProperty falls back to system properties and defaults.
			System.err.println("default settings not loaded: " + ex);
		}
	}

	private Settings()
	{
	}

	/** @return the value of the key, a system property of that name first; null if neither */
	public static String getProperty(String key)
	{
		return properties.getProperty(key);
	}

	public static String getProperty(String key, String defaultValue)
	{
		String value = properties.getProperty(key);
		return value == null ? defaultValue : value;
	}

	public static void setProperty(String key, String value)
	{
		properties.setProperty(key, value);
	}

	/** @return the live settings; their getProperty also prefers system properties */
	public static Properties getProperties()
	{
		return properties;
	}

	/**
	 * @return true for Boolean.TRUE and for the strings "true", "yes", "on" and "1" (ignoring case
	 *         and surrounding blanks); false for anything else, null included
	 */
	public static boolean isValueTrue(Object value)
	{
		if(value instanceof Boolean)
			return (Boolean)value;
		if(value == null)
			return false;
		String s = value.toString().trim();
		return s.equalsIgnoreCase("true") || s.equalsIgnoreCase("yes") || s.equalsIgnoreCase("on") || s.equals("1");
	}

	public static ClassLoader getClassLoader()
	{
		ClassLoader loader = Settings.class.getClassLoader();
		return loader != null ? loader : ClassLoader.getSystemClassLoader();
	}

	/**
	 * @param name the resource path, e.g. com/lanrerel/resource/image/halt.gif
	 * @return the URL of the resource, never null
	 * @throws ResourceNotFoundException if there is no such resource
	 */
	public static URL getResource(String name) throws ResourceNotFoundException
	{
		URL url = getClassLoader().getResource(name.startsWith("/") ? name.substring(1) : name);
		if(url == null)
			throw new ResourceNotFoundException(name);
		return url;
	}

	/** @return the directory file dialogs start in; the user's working directory at first */
	public static synchronized File getCurrentDirectory()
	{
		if(currentDirectory == null)
			currentDirectory = new File(System.getProperty("user.dir"));
		return currentDirectory;
	}

	public static synchronized void setCurrentDirectory(File directory)
	{
		currentDirectory = directory;
	}

	/**
	 * Checks that an installed, validly signed and unexpired license covers the package of the
	 * given object's class (or the package itself, if a Package or a String is given).
	 * @throws SecurityException if no license covers it
	 */
	public static void checkLicense(Object object) throws SecurityException
	{
		LicenseManager.getLicenseManager().checkLicense(object);
	}
}
