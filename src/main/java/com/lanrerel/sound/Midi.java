/*
 * Lazily creates one shared holder of the default MIDI sequencer, synthesizer and receiver from
 * MidiSystem, and its main method plays a MIDI file named on the command line. main opens the
 * sequencer before setting the sequence and starting it, waits with Misc.pause(10000), then calls
 * System.exit, which ends the JVM whether or not playback has finished.
 */
package com.lanrerel.sound;

import com.lanrerel.util.Misc;

import java.io.File;
import java.io.IOException;

import javax.sound.midi.InvalidMidiDataException;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.MidiUnavailableException;
import javax.sound.midi.Receiver;
import javax.sound.midi.Sequence;
import javax.sound.midi.Sequencer;
import javax.sound.midi.Synthesizer;

class Midi
{
    Sequencer sequencer;
    Synthesizer synthesizer;
    Receiver receiver;

    public static void main(String[] args)
    {
        try
        {
            // With no argument it prints usage and returns, skipping System.exit.
            if (args.length < 1)
            {
                System.out.println("usage: java com.lanrerel.sound.Midi <midi file>");
                return;
            }
            Midi midi = Midi.getInstance();
            midi.sequencer.open();

            String song = args[0];

            Sequence sequence = MidiSystem.getSequence(new File(song));
            midi.sequencer.setSequence(sequence);
            midi.sequencer.start();

            Misc.pause(10000);
            System.out.println("done");
        }
        catch (MidiUnavailableException e)
        {
            // Each of the three failures prints its trace and exits with status 1.
            e.printStackTrace();
            System.exit(1);
        }
        catch (InvalidMidiDataException e)
        {
            e.printStackTrace();
            System.exit(1);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            System.exit(1);
        }

        System.exit(0);
    }

    static Midi instance;

    /**
     * Synchronized so that concurrent first calls build only one Midi; a constructor failure
     * leaves instance null, so a later call tries again.
     */
    public static synchronized Midi getInstance() throws MidiUnavailableException
    {
        if (instance != null)
            return instance;

        instance = new Midi();
        return instance;
    }

    public static Sequence sampleSequence()
    {
        try
        {
            // Division type Sequence.PPQ, with a resolution of 0 ticks. One empty track
            // is added. Returns null if creation fails.
            Sequence sequence = new Sequence(Sequence.PPQ, 0);
            sequence.createTrack();

            return sequence;
        }
        catch (InvalidMidiDataException e) { }

        return null;
    }

    /**
     * Any of the three MidiSystem lookups may throw MidiUnavailableException, which reaches the
     * caller of getInstance.
     */
    private Midi() throws MidiUnavailableException
    {
        sequencer = MidiSystem.getSequencer();
        synthesizer = MidiSystem.getSynthesizer();
        receiver = MidiSystem.getReceiver();
    }
}
