/*
 * Runs the build steps through Ant against a temporary folder. A build file is written that
 * defines the tasks and points every target at that folder, then each test configures a Project
 * from it and executes targets by name. The first test checks that the properties file holds the
 * application name, the folder and a build number close to the current time, that a copy lands in
 * target/classes, and that the manifest carries the main class, class path, sealing and version.
 * The second test checks that both license-making targets fail with a SecurityException in the
 * cause chain and leave no license file.
 */
package com.lanrerel;

import static org.junit.Assert.*;

import com.lanrerel.io.MyFile;

import java.io.File;
import java.nio.file.Files;
import java.util.Properties;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The build steps run as Ant tasks from a build file. */
public class AntTasksTest
{
	/**
	 * Each test gets a fresh folder, and every file the build writes goes under it, so one test
	 * never sees another's output.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private Project project() throws Exception
	{
		File dir = tmp.getRoot();
		File buildFile = new File(dir, "build.xml");
		// The folder path is inserted straight into the XML attributes, so every target reads and
		// writes only inside the temporary folder.
		new MyFile(buildFile).writeUTF8("<project name='t' basedir='.'>"
			+ "<taskdef name='buildstep' classname='com.lanrerel.AntBuildTask'/>"
			+ "<taskdef name='manifest' classname='com.lanrerel.AntManifestTask'/>"
			+ "<taskdef name='licensefile' classname='com.lanrerel.AntBuildLicenseFile'/>"
			+ "<target name='properties'><buildstep baseDir='" + dir + "' parameter='createPropertiesFile'/></target>"
			+ "<target name='manifest'><manifest manifestFile='" + dir + "/manifest.txt' sealed='true'"
			+ " classPath='lib/ant.jar'/></target>"
			+ "<target name='licensefile'><licensefile file='" + dir + "/lic/licenses.dat' issuedFor='test'"
			+ " expirationDays='30' append='true'/></target>"
			+ "<target name='licenses'><buildstep baseDir='" + dir + "' parameter='createLicenses'/></target>"
			+ "</project>", false);
		Project p = new Project();
		// init loads Ant's built-in definitions; configureProject then parses the file,
		// registering the taskdefs and targets that executeTarget looks up by name.
		p.init();
		ProjectHelper.configureProject(p, buildFile);
		return p;
	}

	@Test
	public void propertiesAndManifestAreWritten() throws Exception
	{
		File dir = tmp.getRoot();
		File resources = new File(dir, "src/main/resources/com/lanrerel/resource");
		// The resource folder must exist before the properties target runs; mkdirs returns false
		// if it could not be made, which stops the test here.
		assertTrue(resources.mkdirs());
		Project p = project();

		p.executeTarget("properties");
		Properties written = new MyFile(new File(resources, "default.properties")).loadProperties();
		assertEquals("Example Vendor Java Framework", written.getProperty("application.name"));
		// Both sides are compared as absolute paths, so javaDir matches even if it is written in
		// another form.
		assertEquals(dir.getAbsolutePath(), new File(written.getProperty("javaDir")).getAbsolutePath());
		long build = Long.parseLong(written.getProperty("application.version.build"));
		assertEquals(Version.getBuildNumber(), build);
		// The build number is a millisecond time stamp, so it must lie within 60000 ms of now.
		assertTrue(Math.abs(System.currentTimeMillis() - build) < 60000);
		File copy = new File(dir, "target/classes/com/lanrerel/resource/default.properties");
		// Properties.equals compares entries, so the copy must hold exactly the same keys and
		// values.
		assertEquals(written, new MyFile(copy).loadProperties());

		p.executeTarget("manifest");
		String manifest = new String(Files.readAllBytes(new File(dir, "manifest.txt").toPath()), "UTF-8");
		// The text is parsed as a real manifest, so attributes are checked by name and not by line
		// layout.
		java.util.jar.Manifest m = new java.util.jar.Manifest(new java.io.ByteArrayInputStream(manifest.getBytes("UTF-8")));
		assertEquals("com.lanrerel.Main", m.getMainAttributes().getValue("Main-Class"));
		assertEquals("lib/ant.jar", m.getMainAttributes().getValue("Class-Path"));
		// Sealed and Implementation-Version are expected in the per-entry section named
		// com/lanrerel/, not among the main attributes.
		assertEquals("true", m.getAttributes("com/lanrerel/").getValue("Sealed"));
		assertEquals(String.valueOf(build), m.getAttributes("com/lanrerel/").getValue("Implementation-Version"));
	}

	@Test
	public void licenseStepsRefuse() throws Exception
	{
		Project p = project();
		// Both targets run on the same configured project, and each one on its own must throw.
		for(String target : new String[] {"licensefile", "licenses"})
		{
			try
			{
				p.executeTarget(target);
				fail(target + " made a license");
			}
			catch(BuildException ex)
			{
				// Ant wraps a task's failure in a BuildException, so Debug.find walks the causes
				// looking for the SecurityException.
				assertNotNull(target, Debug.find(ex, SecurityException.class));
			}
		}
		// The licensefile target has append='true', yet no file may appear at all.
		assertFalse(new File(tmp.getRoot(), "lic/licenses.dat").exists());
		assertFalse(new File(tmp.getRoot(), "src/main/resources/com/lanrerel/resource/licenses.dat").exists());
	}
}
