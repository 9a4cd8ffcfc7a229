/*
 * Reads the format and the tags of a generated MP3 with MP3FileProperties, then edits the tags in
 * the JMP3FileEditor window opened by its main and reads the file again. The editor test needs a
 * display and finds its window among the showing frames. After each test, every window is disposed
 * unless the JVM is headless.
 */
package com.lanrerel.sound;

import static org.junit.Assert.assertEquals;

import java.io.File;

import javax.swing.JDialog;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.lanrerel.util.gui.Swing;

/**
 * MP3FileProperties reads format and tags; JMP3FileEditor, started by its main, edits and
 * saves tags.
 */
public class MP3TagsTest
{
	@Rule public TemporaryFolder tmp=new TemporaryFolder();

	@After
	public void dispose () throws Exception
	{
		if (!java.awt.GraphicsEnvironment.isHeadless()) Swing.disposeAll();
	}

	@Test
	public void properties () throws Exception
	{
		MP3FileProperties p=new MP3FileProperties(SoundFiles.mp3(tmp.newFile("a.mp3")));
		// The expected values are those of the file that SoundFiles.mp3 writes.
		assertEquals(32, p.getBitrate());
		assertEquals(22050, p.getSamplerate());
		assertEquals(1000, p.getLength());
		assertEquals("Test Tone", p.getTitle());
		assertEquals("Jazz", p.getGenre());
		assertEquals(3, p.getTrack());
		assertEquals(2001, p.getYear());
		assertEquals("Test Tone", p.getProperties().getProperty("Title"));
	}

	@Test
	public void editorSavesTags () throws Exception
	{
		Swing.assumeDisplay();
		File mp3=SoundFiles.mp3(tmp.newFile("a.mp3"));
		JMP3FileEditor.main(new String[] {mp3.getPath()});
		JMP3FileEditor editor=null;
		// main returns with the window showing; the editor is the showing JMP3FileEditor frame.
		for (java.awt.Frame f : java.awt.Frame.getFrames())
		if (f instanceof JMP3FileEditor && f.isShowing()) editor=(JMP3FileEditor)f;
		final JMP3FileEditor e=editor;
		// Row 2 of column 1 holds the title; rows 3 and 4 hold the genre and the track, as the
		// saved values below show.
		assertEquals("Test Tone", e.table.getValueAt(2, 1));
		Swing.onEdt(() -> {
			e.table.setValueAt("Other Title", 2, 1);
			e.table.setValueAt("Rock", 3, 1);
			e.table.setValueAt("7", 4, 1);
			return null;
		});
		Swing.click(e, "save");
		// Saving may finish after the click returns, so the file is read again up to 50 times, 100
		// ms apart, about five seconds.
		for (int i=0; i<50 && !"Other Title".equals(new MP3FileProperties(mp3).getTitle()); i++)
		Thread.sleep(100);
		MP3FileProperties p=new MP3FileProperties(mp3);
		assertEquals("Other Title", p.getTitle());
		assertEquals("Rock", p.getGenre());
		assertEquals(7, p.getTrack());
		// The artist, left untouched, keeps its value from the generated file.
		assertEquals("Lanrerel Band", p.getArtist());

		// an unknown genre is refused with a message
		javax.swing.SwingUtilities.invokeLater(() -> e.table.setValueAt("No Such Genre", 3, 1));
		JDialog d=Swing.awaitDialog("data not valid");
		Swing.click(d, "OK");
	}
}
