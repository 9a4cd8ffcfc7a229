/*
 * Build helper whose public no-argument methods are run by name through invoke, for example by
 * AntBuildTask. The methods either regenerate the default properties file and copy it into the
 * compiled classes directory, or replace the stored license set with one of three fixed sets of
 * signed licenses. All file paths are relative to baseDir, which a caller can reassign before
 * invoke.
 */
package com.lanrerel;

import com.lanrerel.calendar.CalendarHelper;
import com.lanrerel.io.MyFile;
import com.lanrerel.util.Strings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Properties;

final class Build
{
	/**
	 * The relative paths below are resolved against this directory and follow the Maven layout.
	 */
	File baseDir = new File(Settings.getProperty("javaDir", "c:\\users\\devuser\\projects\\java\\framework"));
	String manifestFile = "manifest.txt";
	String propertyFile = "src/main/resources/com/lanrerel/resource/default.properties";
	/**
	 * Target of the copy made by updatePropertiesFile: the same resource path under the compiled
	 * classes directory.
	 */
	String pclasspath = "target/classes/com/lanrerel/resource/default.properties";
	String licenseFile = "src/main/resources/com/lanrerel/resource/licenses.dat";
	String title = "Example Vendor Java Framework Default Properties";
	String manifestContent = 
		"Manifest-Version: 1.0"+Strings.lb+
		"Main-Class: com.lanrerel.Main"+Strings.lb+Strings.lb+
		"Name: com/lanrerel/"+Strings.lb+
		"Sealed: true"+Strings.lb+
		"Specification-Title: Example Java Framework "+Strings.lb+
		"Specification-Version: 0.9"+Strings.lb+
		"Specification-Vendor: Example Vendor"+Strings.lb+
		"Implementation-Title: com.lanrerel"+Strings.lb+
		"Implementation-Version: @build@"+Strings.lb+
		"Implementation-Vendor: Example Vendor"+Strings.lb+
		"Implementation-Vendor-URL: http://www.vendor.example/developer/"+Strings.lb;
	
	/** runs the public no-argument method of this class named by the given parameter */
	public void invoke(String parameter) throws Exception
	{
		try
		{
			// Null parameter types look up a public method that takes no arguments, inherited ones
			// included. For example, "createLicenses" runs createLicenses(). An unknown name
			// throws NoSuchMethodException, and an exception thrown inside the method arrives
			// wrapped in InvocationTargetException.
			getClass().getMethod(parameter, (Class[])null).invoke(this);
		}
		catch(Exception ex)
		{
			// The trace is printed here, and the exception is rethrown so that a caller such as
			// AntBuildTask can still fail.
			ex.printStackTrace();
			throw ex;
		}
	}
	
	public Properties createProperties()
	{
		Properties defaults = new Properties();
		// The generated file records the directory this Build ran against, so it follows any
		// reassignment of baseDir.
		defaults.setProperty("javaDir", baseDir.toString());
		defaults.setProperty("application.name", "Example Vendor Java Framework");
		defaults.setProperty("application.author", "John Developer");
		defaults.setProperty("application.version", "0.9.0 beta");
		defaults.setProperty("application.required.java.version", "1.6");
		defaults.setProperty("application.online.properties.url", "http://www.vendor.example/developer/java/properties");
		defaults.setProperty("application.documentation.url", "http://www.vendor.example/developer/javadoc/index.html");
		defaults.setProperty("application.vendor.url", "http://www.vendor.example/developer/");
		defaults.setProperty("application.vendor.email", "info@vendor.example");
		defaults.setProperty("application.vendor.license", "com/lanrerel/resource/license.txt");
		defaults.setProperty("application.vendor.feedback.url", "http://www.vendor.example/developer/feedback.htm");
		defaults.setProperty("application.vendor.jarfile.url", "http://www.vendor.example/developer/java/lanrerel.jar");
		defaults.setProperty("application.startCommand", "cmd.exe\t/c");
		defaults.setProperty("application.pdfPrintCommand", "C:\\Programme\\Adobe\\Reader 9.0\\Reader\\AcroRd32.exe");
		defaults.setProperty("user.dir.media", "c:\\users\\devuser\\music");
		defaults.setProperty("com.lanrerel.net.chat.port", "55512");
		defaults.setProperty("com.lanrerel.net.chat.host", "localhost");
		defaults.setProperty("cddb.client", "ExampleJavaCDDBReader");
		defaults.setProperty("cddb.client.version", "0.4.0");
		defaults.setProperty("cddb.local.dir", "c:\\users\\devuser\\media\\cddb");
		defaults.setProperty("eu.countries", "BE,BG,DK,DE,EE,FI,FR,GR,IE,IT,HR,LV,LT,LU,MT,NL,AT,PL,PT,RO,SE,SK,SI,ES,CZ,HU,CY");
		defaults.setProperty("NTPClient.server", "pool.ntp.org");
		defaults.setProperty("NTPClient.server.list", 
			"0.pool.ntp.org, ntp0.fau.de, ntp1.fau.de, "+
			"time-b.nist.gov, "+
			"ntps1-1.uni-erlangen.de, ntps1-2.uni-erlangen.de, "+
			"1.pool.ntp.org, 2.pool.ntp.org, 3.pool.ntp.org, "+
			"de.pool.ntp.org, europe.pool.ntp.org");
		return defaults;
	}
	
	public void createPropertiesFile() throws IOException
	{
		// The file is fully rewritten from createProperties, then updatePropertiesFile adds the
		// build number and makes the copy.
		File file = new File(baseDir, propertyFile);
		FileOutputStream out = new FileOutputStream(file);
		createProperties().store(out, title);
		out.close();
		updatePropertiesFile();
	}

	public void updatePropertiesFile() throws IOException
	{
		// Stores the current time in milliseconds as the build setting before the file is read
		// back.
		Settings.setProperty("application.version.build", String.valueOf(System.currentTimeMillis()));
		MyFile file = new MyFile(baseDir, propertyFile);
		// The existing file is reloaded rather than regenerated, so updatePropertiesFile can run
		// on its own and change only the build number entry.
		Properties properties = file.loadProperties();
		properties.setProperty("application.version.build", String.valueOf(Version.getBuildNumber()));
		file.storeProperties(properties, title);
		FileOutputStream out = new FileOutputStream(file);
		properties.store(out, title);
		out.close();
		File copy = new File(baseDir, pclasspath);
		if (copy.exists())
			copy.delete();
		file.copyTo(copy);
		System.out.println("property file updated with latest version build number");
	}

	public void createLicenses() throws Exception
	{
		Date date = new CalendarHelper().nextYear(new Date());
		LicenseManager lm = LicenseManager.getLicenseManager();
		// The manager is emptied first, so the stored file holds only the licenses installed below
		// and none loaded earlier.
		lm.removeAllLicenses();
		// signLicense's result is installed directly. A null licensee, a -1 limit and sub-packages
		// set to true match the defaults of AntBuildLicenseFile.
		lm.install(lm.signLicense(new License((String)null, "standard distribution", date, -1, true)));
		lm.store(new FileOutputStream(new File(baseDir, licenseFile)));
		System.out.println("licenses created for distribution");
	}

	public void createSpecialLicenses() throws Exception
	{
		Date date = new CalendarHelper().nextYear(new Date());
		LicenseManager lm = LicenseManager.getLicenseManager();
		lm.removeAllLicenses();
		// This license names com.lanrerel and has no expiration. The next one is unnamed and
		// expires in a year.
		lm.install(lm.signLicense(new License("com.lanrerel", "special distribution", null, -1, true)));
		lm.install(lm.signLicense(new License((String)null, "special distribution", date, -1, true)));
		lm.store(new FileOutputStream(new File(baseDir, licenseFile)));
		System.out.println("licenses created for distribution");
	}
	
	public void createUnlimitedLicense() throws Exception
	{
		LicenseManager lm = LicenseManager.getLicenseManager();
		lm.removeAllLicenses();
		// A single unnamed license with a null date, so unlike the other two sets it carries no
		// expiration.
		lm.install(lm.signLicense(new License((String)null, "full special license distribution (limited availability)", null, -1, true)));
		lm.store(new FileOutputStream(new File(baseDir, licenseFile)));
		System.out.println("licenses created for distribution");
	}
}
