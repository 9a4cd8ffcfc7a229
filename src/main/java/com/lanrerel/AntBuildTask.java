/*
 * Ant task that creates a Build, points it at baseDir and runs the Build method named by the
 * parameter attribute. Any failure is reported as a BuildException.
 */
package com.lanrerel;

import java.io.File;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

@ThirdParty("uses apache ant")
public class AntBuildTask extends Task
{
	private String parameter = "";
	private File baseDir = new File(Settings.getProperty("javaDir", "c:\\users\\devuser\\projects\\java\\framework"));

	public void setBaseDir(File baseDir)
	{
		this.baseDir = baseDir;
	}

	public void setParameter(String parameter)
	{
		this.parameter = parameter;
	}

	public void execute() throws BuildException 
	{
		try
		{
			Build build = new Build();
			build.baseDir = baseDir;
			build.invoke(parameter);
		}
		catch(Exception e)
		{
			throw new BuildException(e);
		}
	}
}
