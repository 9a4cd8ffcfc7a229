/*
 * Ant task that builds a License from its attributes, has the LicenseManager sign it and writes
 * the signed object to the chosen file. Ant calls the setters before execute. setExpirationDays
 * turns a day count into an MM/dd/yyyy string, and execute parses that string back into a Date.
 * setExpirationDays and setExpirationDate share that one field, so whichever runs last decides the
 * expiration.
 */
package com.lanrerel;

import com.lanrerel.calendar.CalendarHelper;
import com.lanrerel.io.MyFile;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

@ThirdParty("uses apache ant")
public class AntBuildLicenseFile extends Task 
{
	/**
	 * Stays -1 unless a usage limit is set, and is passed to License unchanged.
	 */
	int limit = -1;
	File licenseFile;
	String expirationDateString;
	String licensee;
	String issuedFor;
	boolean includeSubPackages;
	boolean append;

	public void setFile(File licenseFile)
	{
		this.licenseFile = licenseFile;
	}

	public void setIssuedFor(String issuedFor)
	{
		this.issuedFor = issuedFor;
	}

	public void setAppend(boolean append)
	{
		this.append = append;
	}

	public void setLicensee(String licensee)
	{
		// An empty attribute is stored as null, so License never gets an empty licensee string.
		if(licensee!=null && licensee.length()==0)
			licensee = null;
		this.licensee = licensee;
	}

	public void setUsageLimit(int limit)
	{
		this.limit = limit;
	}

	public void setIncludeSubPackages(boolean includeSubPackages)
	{
		this.includeSubPackages = includeSubPackages;
	}

	public void setExpirationDays(int days)
	{
		// A positive count such as 30 gives today's date plus 30 days in MM/dd/yyyy form. Zero or
		// a negative count clears any expiration set before, so License gets null.
		if(days>0)
		{
			SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy");
			Date date = new Date();
			date = new CalendarHelper().addDays(date, days);
			expirationDateString = sdf.format(date);
		}
		else
		 expirationDateString = null;
	}

	public void setExpirationDate(String expirationDate)
	{
		this.expirationDateString = expirationDate;
	}

	public void execute() throws BuildException 
	{
		try
		{
			Date expirationDate = null;
			// When no expiration is set, or it is empty, the date stays null. A string that does
			// not match MM/dd/yyyy throws here and ends up as a BuildException.
			if(expirationDateString!=null && expirationDateString.length()>0)
			{
				SimpleDateFormat dformat = new SimpleDateFormat("MM/dd/yyyy");
				expirationDate = dformat.parse(expirationDateString);
			}
			License license = new License(licensee, issuedFor, expirationDate, limit, includeSubPackages);
			LicenseManager.getLicenseManager().signLicense(license);
			MyFile file = new MyFile(licenseFile);
			// When the path has a parent directory, it is created first so that writing into a
			// missing folder does not fail.
			if(file.getParentFile()!=null)
				file.getParentFile().mkdirs();
			file.writeObject(license, append);
		}
		catch(Exception ex)
		{
			// Every failure, whether parsing, signing or writing, becomes a BuildException so Ant
			// stops the build.
			throw new BuildException(ex);
		}
	}
}
