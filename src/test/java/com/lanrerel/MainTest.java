/*
 * Runs Main with System.out redirected into a buffer and checks the captured text. With no
 * arguments, the output begins with the application name and release version and lists each
 * program on its own line, indented by two spaces. With a program's name as the argument, that
 * program runs.
 */
package com.lanrerel;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/** The start names the application and its programs, and runs a program by its name. */
public class MainTest
{
	private static String run(String... args) throws Throwable
	{
		PrintStream out = System.out;
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		// Autoflush is on, so printed text reaches the buffer without an explicit flush.
		System.setOut(new PrintStream(bout, true));
		try
		{
			Main.main(args);
		}
		finally
		{
			// System.out is restored even when main throws, so later tests do not print into the
			// buffer.
			System.setOut(out);
		}
		return bout.toString();
	}

	@Test
	public void namesApplicationAndStartsProgram() throws Throwable
	{
		String usage = run();
		assertTrue(usage, usage.startsWith(Version.getApplicationName() + " " + Version.getReleaseVersion()));
		assertTrue(usage, usage.contains("  Perceptron\n") && usage.contains("  JukeBox\n"));
		assertTrue(run("Perceptron").contains("learning rounds"));
	}
}
