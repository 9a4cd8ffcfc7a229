package com.lanrerel;

/**
 * The application's name, release and build number, all read from Settings when asked.
 */
public final class Version
{
	private Version()
	{
	}

	public static String getApplicationName()
	{
		return Settings.getProperty("application.name");
	}

	public static String getReleaseVersion()
	{
		return Settings.getProperty("application.version");
	}

	/** @return the build number (the build's time in milliseconds), 0 if none is set */
	public static long getBuildNumber()
	{
		String build = Settings.getProperty("application.version.build");
		try
		{
			return build == null ? 0 : Long.parseLong(build.trim());
		}
		catch(NumberFormatException ex)
		{
			return 0;
		}
	}

	/** @return true if this runtime is Java 7 or later, which knows the week year pattern "Y" */
	public static boolean isJRE7orBetter()
	{
		String spec = System.getProperty("java.specification.version", "1.0");
		if(spec.startsWith("1."))
			spec = spec.substring(2);
		int dot = spec.indexOf('.');
		return Integer.parseInt(dot < 0 ? spec : spec.substring(0, dot)) >= 7;
	}
}
