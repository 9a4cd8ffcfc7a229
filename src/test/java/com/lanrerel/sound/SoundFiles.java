package com.lanrerel.sound;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

/**
 * Sounds for the tests: a generated WAV tone, a generated MIDI sequence and the shipped MP3
 * (tone.mp3: 1.5 s, 32 kbit/s, 22050 Hz, made with lame, with ID3 tags).
 */
final class SoundFiles
{
	private SoundFiles () {}

	/** A 440 Hz tone, 16 bit mono, 22050 Hz. */
	static File wav (File file, double seconds) throws IOException
	{
		int frames=(int)(22050*seconds);
		byte[] data=new byte[frames*2];
		for (int i=0; i<frames; i++)
		{
			short s=(short)(8000*Math.sin(2*Math.PI*440*i/22050));
			data[2*i]=(byte)s;
			data[2*i+1]=(byte)(s>>8);
		}
		AudioFormat format=new AudioFormat(22050, 16, 1, true, false);
		AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(data), format, frames),
			AudioFileFormat.Type.WAVE, file);
		return file;
	}

	/** Two quarter notes at 120 bpm: one second. */
	static File midi (File file) throws Exception
	{
		Sequence seq=new Sequence(Sequence.PPQ, 480);
		Track t=seq.createTrack();
		t.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_ON, 0, 60, 90), 0));
		t.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_OFF, 0, 60, 0), 480));
		t.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_ON, 0, 64, 90), 480));
		t.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_OFF, 0, 64, 0), 960));
		MidiSystem.write(seq, 0, file);
		return file;
	}

	static File mp3 (File file) throws IOException
	{
		try (InputStream in=SoundFiles.class.getResourceAsStream("tone.mp3"))
		{
			Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		return file;
	}
}
