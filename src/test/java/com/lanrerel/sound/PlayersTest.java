/*
 * Starts JMP3Player and JSoundRecorder through their main methods and finds their windows with
 * showing; Midi runs as a separate Java process on a generated file. The window tests need a
 * display and are skipped without one. After each test, every window is disposed unless the JVM is
 * headless.
 */
package com.lanrerel.sound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Frame;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.lanrerel.util.gui.Swing;

/**
 * JMP3Player, Midi (the file from its argument) and JSoundRecorder, each from its main.
 */
public class PlayersTest
{
	@Rule public TemporaryFolder tmp=new TemporaryFolder();

	@After
	public void dispose () throws Exception
	{
		if (!java.awt.GraphicsEnvironment.isHeadless()) Swing.disposeAll();
	}

	/**
	 * Returns the first showing frame of the type, or null; it is called right after main, so the
	 * window must be up by then.
	 */
	static <T extends Frame> T showing (Class<T> type)
	{
		for (Frame f : Frame.getFrames())
		if (type.isInstance(f) && f.isShowing()) return type.cast(f);
		return null;
	}

	@Test
	public void mp3PlayerWindow () throws Exception
	{
		Swing.assumeDisplay();
		JMP3Player.main(new String[0]);
		JMP3Player jp=showing(JMP3Player.class);
		File mp3=SoundFiles.mp3(tmp.newFile("a.mp3"));
		Swing.onEdt(() -> {jp.play(mp3); return null;});
		assertTrue(((MP3Player)jp.player).isMP3());
		// Waits up to about ten seconds for playback to end; the position must then be past
		// 1,000,000 microseconds, one second.
		for (int i=0; i<100 && jp.player.isPlaying(); i++) Thread.sleep(100);
		assertTrue(jp.player.getMicrosecondPosition()>1000000);
		assertEquals(mp3.toString(), Swing.onEdt(() -> jp.getStatusText()));
	}

	@Test
	public void midiProgram () throws Exception
	{
		File mid=SoundFiles.midi(tmp.newFile("a.mid"));
		// Runs Midi with the same JVM and class path, its errors merged into its output; it must
		// exit with 0 within 30 seconds and print "done".
		Process p=new ProcessBuilder(System.getProperty("java.home")+"/bin/java", "-cp",
			System.getProperty("java.class.path"), "com.lanrerel.sound.Midi", mid.getPath())
			.redirectErrorStream(true).start();
		assertTrue(p.waitFor(30, TimeUnit.SECONDS));
		String out=new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertEquals(out, 0, p.exitValue());
		assertTrue(out, out.contains("done"));
	}

	@Test
	public void soundRecorder () throws Exception
	{
		Swing.assumeDisplay();
		JSoundRecorder.main(new String[0]);
		JSoundRecorder jsr=showing(JSoundRecorder.class);
		Swing.click(jsr, "record");
		// Polls up to about five seconds until recording has started its thread.
		for (int i=0; i<100 && jsr.recorder.recorderThread==null; i++) Thread.sleep(50);
		// the null device gives its data at once, so the recording ends at MAX_RECORDING_TIME
		jsr.recorder.recorderThread.join(30000);
		Swing.click(jsr, "stop");
		// An empty task on the event thread lets the events queued by the stop click run before
		// isRecording is read.
		Swing.onEdt(() -> null);
		assertFalse(jsr.recorder.isRecording());
		// The buffer must hold 44100 * 2 * 300 = 26,460,000 bytes.
		assertEquals(44100*2*300, ((ByteArrayOutputStream)jsr.recorder.outStream).size());
		jsr.recorder.line.close();
	}
}
