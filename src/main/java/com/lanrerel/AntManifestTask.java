/*
 * Builds JAR manifest text from a set of fields and writes it to the file given by
 * setManifestFile. The defaults come from Version and from fixed strings. Each setter overrides
 * one field, and setting an optional header to null drops it from the output. execute needs
 * setManifestFile to have run first, because manifestFile starts out null.
 */
package com.lanrerel;

import com.lanrerel.io.MyFile;
import com.lanrerel.util.Strings;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

/**
 * This is an ant task that writes a manifest file.
 * @see #execute()
 */
@Deprecated @ThirdParty("apache ant")
public class AntManifestTask extends Task
{
	protected MyFile manifestFile;
	protected String mainclass = "com.lanrerel.Main";
	protected String classpath;
	protected String name = "com/lanrerel/";
	protected boolean sealed;
	
	protected String specificationTitle = Version.getApplicationName();
	protected String specificationVersion = Version.getReleaseVersion();
	protected String specificationVendor = "Example Vendor";
	
	protected String implementationTitle = "com.lanrerel";
	/**
	 * The numeric build number from Version becomes the Implementation-Version text.
	 */
	protected String implementationVersion = String.valueOf(Version.getBuildNumber());
	protected String implementationVendor = "Example Vendor";
	protected String implementationVendorURL = "http://www.vendor.example/developer/";

	public String createContent()
	{
		StringBuilder sb = new StringBuilder("Manifest-Version: 1.0"+Strings.lb);
		sb.append("Main-Class: "+mainclass+Strings.lb);
		// Class-Path has no default and appears only when setClassPath was given a non-null value.
		if(classpath != null)
			sb.append("Class-Path: "+classpath+Strings.lb);
		// The blank line ends the main section. The Name header after it starts a per-entry
		// section for the package path, so Sealed and the specification and implementation headers
		// below apply to that entry.
		sb.append(Strings.lb);
		sb.append("Name: "+name+Strings.lb);
		// Always written, as "true" or "false" from the boolean's string form.
		sb.append("Sealed: "+sealed+Strings.lb);
		if(specificationTitle != null)
			sb.append("Specification-Title: "+specificationTitle+Strings.lb);
		if(specificationVersion != null)
			sb.append("Specification-Version: "+specificationVersion+Strings.lb);
		if(specificationVendor != null)
			sb.append("Specification-Vendor: "+specificationVendor+Strings.lb);
		if(implementationTitle != null)
			sb.append("Implementation-Title: "+implementationTitle+Strings.lb);
		if(implementationVersion != null)
			sb.append("Implementation-Version: "+implementationVersion+Strings.lb);
		if(implementationVendor != null)
			sb.append("Implementation-Vendor: "+implementationVendor+Strings.lb);
		if(implementationVendorURL != null)
			sb.append("Implementation-Vendor-URL: "+implementationVendorURL+Strings.lb);
		return sb.toString();
	}

	public void setManifestFile(String fileName)
	{
		this.manifestFile = new MyFile(fileName);
	}

	public void setMainClass(String mainclass)
	{
		this.mainclass = mainclass;
	}

	public void setSealed(boolean sealed)
	{
		this.sealed = sealed;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public void setSpecificationTitle(String title)
	{
		this.specificationTitle = title;
	}

	public void setSpecificationVersion(String version)
	{
		this.specificationVersion = version;
	}

	public void setSpecificationVendor(String vendor)
	{
		this.specificationVendor = vendor;
	}

	public void setImplementationTitle(String title)
	{
		this.implementationTitle = title;
	}

	public void setImplementationVersion(String version)
	{
		this.implementationVersion = version;
	}

	public void setImplementationVendor(String vendor)
	{
		this.implementationVendor = vendor;
	}

	public void setImplementationVendorURL(String url)
	{
		this.implementationVendorURL = url;
	}

	public void setClassPath(String path)
	{
		this.classpath = path;
	}

	public void execute() throws BuildException
	{
		try
		{
			// Without a prior setManifestFile call, manifestFile is null here. The resulting
			// exception is caught below and wrapped like any write error.
			manifestFile.writeText(createContent(), false);
		}
		catch (Exception ex)
		{
			throw new BuildException(ex);
		}
	}
}
