/*
 * Plays generated and shipped sounds through SoundPlayer and MP3Player and checks lengths,
 * positions and end-of-sound events. Each test counts end events with a Semaphore that a listener
 * releases once per event. playToEnd starts playback and blocks until one permit arrives, so each
 * sound must report its end before the next one is loaded. The stop test checks that stopping
 * releases no permit, and the sample test is skipped when the ni.wav resource is absent.
 */
package com.lanrerel.sound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import javax.sound.midi.MidiSystem;

import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * SoundPlayer and MP3Player play a WAV, a MIDI and an MP3 to the end; SampleSounds play.
 */
public class SoundPlayerTest
{
	@Rule public TemporaryFolder tmp=new TemporaryFolder();

	/**
	 * Takes one permit per finished sound. The 15 second timeout turns a missing end event into a
	 * failure rather than a hang, and isPlaying must already be false once the event has come.
	 */
	static void playToEnd (SoundPlayer p, Semaphore ended) throws InterruptedException
	{
		p.play();
		assertTrue("played to the end", ended.tryAcquire(15, TimeUnit.SECONDS));
		assertFalse(p.isPlaying());
	}

	@Test
	public void wavMidiMp3ToTheEnd () throws Exception
	{
		Semaphore ended=new Semaphore(0);
		MP3Player p=new MP3Player();
		p.addListener(s -> ended.release());

		p.load(SoundFiles.wav(tmp.newFile("a.wav"), 1.0));
		// One second at 22050 Hz is 22050 frames, which is 1,000,000 µs; the third argument allows
		// 1000 µs of rounding.
		assertEquals(1000000, p.getMicrosecondLength(), 1000);
		playToEnd(p, ended);
		// After the end event, the position must lie within 50 ms of the full length.
		assertEquals(p.getMicrosecondLength(), p.getMicrosecondPosition(), 50000);

		// Java 17 reads a MIDI file as sampled audio too (rendered, with a decay at the end)
		File mid=SoundFiles.midi(tmp.newFile("b.mid"));
		p.load(mid);
		assertTrue(p.getMicrosecondLength()>=1000000);
		playToEnd(p, ended);
		// Loading the Sequence itself gives its exact length. The last event is at tick 960, which
		// is two quarters at 480 PPQ, and at the MIDI default of 120 bpm that is exactly 1,000,000
		// µs.
		p.load(MidiSystem.getSequence(mid));
		assertEquals(1000000, p.getMicrosecondLength());
		assertEquals("Midi sequence", p.getSoundTypeDescription());
		playToEnd(p, ended);

		File mp3=SoundFiles.mp3(tmp.newFile("c.mp3"));
		p.load(mp3);
		assertTrue(p.isMP3());
		assertEquals(1000000, p.getMicrosecondLength());
		playToEnd(p, ended);
		// More than half of the MP3 must have been played before the end was reported.
		assertTrue(p.getMicrosecondPosition()>500000);
		assertTrue(p.getSongInfo().contains("Title: Test Tone"));
		// an MP3 loaded while another plays plays too
		for (int i=0; i<20; i++)
		{
			p.load(mp3);
			p.play();
			Thread.sleep(200);
			assertTrue("plays after switch "+i, p.getMicrosecondPosition()>0);
		}
		p.close();
	}

	@Test
	public void stopIsNoEndOfSound () throws Exception
	{
		Semaphore ended=new Semaphore(0);
		SoundPlayer p=new SoundPlayer(SoundFiles.wav(tmp.newFile("a.wav"), 3.0));
		p.addListener(s -> ended.release());
		p.play();
		Thread.sleep(300);
		p.stop();
		// Waits 500 ms for an end event that must not come, since stop does not count as reaching
		// the end.
		assertFalse(ended.tryAcquire(500, TimeUnit.MILLISECONDS));
		assertTrue(p.getMicrosecondPosition()>0);
		p.close();
	}

	@Test
	public void sampleSounds () throws Exception
	{
		// Skips the test, rather than failing it, when the sample resource is missing from the
		// class path.
		Assume.assumeNotNull(getClass().getResource("/com/lanrerel/resource/media/ni.wav"));
		SoundPlayer p=new SoundPlayer();
		p.load(SampleSounds.NI);
		// The factor 1000 puts getTime() on the microsecond scale of getMicrosecondLength, with 50
		// ms of tolerance.
		assertEquals(SampleSounds.NI.getTime()*1000, p.getMicrosecondLength(), 50000);
		p.close();
		SampleSounds.DOH.playAndWait();
	}
}
