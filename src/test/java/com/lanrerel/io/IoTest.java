/*
 * Exercises MyFile, ExtensionFileFilter, Data and MonitorInputStream in one pass. The first part
 * builds a small tree in a temporary directory, checks text, filtering, naming, object
 * serialization and copying, and removes the tree in finally whatever the outcome. The second part
 * works on in-memory streams, ending with a monitored stream whose monitor is disabled to cancel a
 * transfer.
 */
package com.lanrerel.io;

import static org.junit.Assert.*;

import com.lanrerel.util.Monitor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InterruptedIOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import org.junit.Test;

/** Files and streams. */
public class IoTest
{
	@Test
	public void filesAndStreams() throws Exception
	{
		MyFile dir = MyFile.createTempDir("iotest", ".dir");
		try
		{
			// The parent a does not exist yet; the mkdirs of a/b on the next line creates it
			// before the first write.
			MyFile text = new MyFile(dir, "a/notes.txt");
			new File(dir, "a/b").mkdirs();
			// false overwrites and true appends, giving "one two".
			text.writeText("one", false);
			text.writeText(" two", true);
			assertEquals("one two", text.getContentAsString());
			new MyFile(dir, "a/b/song.MP3").touch();
			new MyFile(dir, "a/b/cover.jpg").touch();

			ExtensionFileFilter filter = new ExtensionFileFilter("mp3", "music", false);
			filter.addType("txt");
			List<String> names = new ArrayList<String>();
			// mp3 matches regardless of case, as song.MP3 shows, and txt was added; cover.jpg is
			// left out. Paths are sorted because tree order is not fixed.
			for(MyFile f : dir.listFilesInTree(filter))
				names.add(f.getFileRelativeTo(dir).getPath());
			Collections.sort(names);
			assertEquals("[a/b/song.MP3, a/notes.txt]", names.toString());
			assertFalse(text.getFileRelativeTo(dir.toPath().getRoot().toFile()).isAbsolute());
			// A directory passes even though its name has no mp3 extension.
			assertTrue(new ExtensionFileFilter("mp3").accept(dir));

			assertEquals("notes", text.getNameWithoutExtension());
			assertEquals("txt", text.getFileExtension());
			// An extension that already matches, ignoring case, returns the same object; a
			// different one is appended, not substituted.
			assertSame(text, text.ensureExtension("TXT"));
			assertEquals("notes.txt.pdf", text.ensureExtension("pdf").getName());
			// Slash, colon and question mark each become an underscore; the extension stays.
			assertEquals("a_b_c_.eml", MyFile.stripToWindowsFilename("a/b:c?.eml"));

			// objects appended one stream each are all read back
			MyFile ser = new MyFile(dir, "objects.ser");
			ser.writeObject("first", false);
			ser.writeObject(Integer.valueOf(2), true);
			// loadObject returns only the first of the two objects.
			assertEquals("first", ser.loadObject());
			Enumeration<Object> e = ser.objectEnumerator(false, null);
			assertEquals("first", e.nextElement());
			assertEquals(2, e.nextElement());
			assertFalse(e.hasMoreElements());

			MyFile copy = new MyFile(dir, "copy/notes.txt");
			text.copyTo(copy);
			assertEquals("one two", copy.getContentAsString());
		}
		finally
		{
			// removeTree runs in finally so the tree goes even when an assertion fails; it must
			// report success.
			assertTrue(dir.removeTree(true));
		}
		assertFalse(dir.exists());

		byte[] data = "hello world".getBytes("UTF-8");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// transfer returns the bytes copied, 11 for "hello world".
		assertEquals(data.length, Data.transfer(new ByteArrayInputStream(data), out));
		assertEquals("hello world", out.toString("UTF-8"));
		assertArrayEquals(data, Data.decodeBase64(Data.encodeBase64(data)));
		// The expected value is the MD5 of these 11 bytes in lowercase hex.
		assertEquals("5eb63bbbe01eeed093cb22bb8f5acdc3", hex(Data.digestMD5(new ByteArrayInputStream(data))));
		// countEqualChars must yield 3: the texts agree in h, e and l and then differ at o against
		// p.
		assertEquals(5, Data.countEqualChars(new StringReader("hello world"), new StringReader("help")) + 2);
		assertEquals(Collections.singletonList("x"), Data.deserialize(Data.serialize(Collections.singletonList("x"))));

		// a monitored stream counts and stops once the monitor is disabled
		Monitor monitor = new Monitor();
		// The maximum is 10000 before anything is read, so the stream sets it on construction from
		// the bytes its source holds.
		MonitorInputStream min = new MonitorInputStream(new ByteArrayInputStream(new byte[10000]), monitor, true);
		assertEquals(10000, monitor.getMax());
		Data.transfer(min, Data.SINK, false);
		assertEquals(10000, monitor.getNumber());
		monitor.disable();
		try
		{
			// With the monitor disabled, a transfer watching it throws InterruptedIOException
			// instead of completing.
			Data.transfer(new ByteArrayInputStream(data), Data.SINK, monitor);
			fail("not cancelled");
		}
		catch(InterruptedIOException expected)
		{
		}
	}

	/**
	 * %02x on a byte prints its unsigned value in two digits, so -1 becomes ff and 5 becomes 05.
	 */
	private static String hex(byte[] b)
	{
		StringBuilder sb = new StringBuilder();
		for(byte x : b)
			sb.append(String.format("%02x", x));
		return sb.toString();
	}
}
