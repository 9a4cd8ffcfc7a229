/*
 * Loads one sound at a time and plays it either as a sampled Clip or as a MIDI Sequence on the
 * Sequencer obtained once in the constructor. Each load first calls close, tries the source as
 * sampled audio and, on UnsupportedAudioFileException, retries it as MIDI; failures close the
 * player and throw SoundException. After a successful load either clip or sequence is set, and the
 * query, play and stop methods branch on which. MultiEventListener turns a MIDI end of track or a
 * clip running out into musicStopped calls, and the static play helpers build a player that closes
 * itself when its sound ends.
 */
package com.lanrerel.sound;

import com.lanrerel.calendar.Stopwatch;
import com.lanrerel.util.Misc;
import com.lanrerel.util.Placeholder;

import java.awt.Toolkit;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.EventListener;
import java.util.Vector;

import javax.sound.midi.InvalidMidiDataException;
import javax.sound.midi.MetaEventListener;
import javax.sound.midi.MetaMessage;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.MidiUnavailableException;
import javax.sound.midi.Sequence;
import javax.sound.midi.Sequencer;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.UnsupportedAudioFileException;

/**
 * SoundPlayer allows to load, play and close sampled audio or midi sound clips from a variety
 * of input sources (file, URL, input stream or Sequence).
 */
public class SoundPlayer
{
    /**
     * Set at the end of each successful load and cleared by close; holds the File, URL, stream or
     * Sequence given, or the URL of a SampleSounds.
     */
    protected Object currentSoundSource;

    protected AudioInputStream audioStream;
    protected Sequence sequence;
    /**
     * Created once by the constructor and reused: close closes it and a MIDI load reopens it.
     */
    protected Sequencer sequencer;
    protected Clip clip;

    /**
     * One object serves as the meta listener on the sequencer and as the line listener on each
     * clip.
     */
    MultiEventListener eventChecker = new MultiEventListener();

    /**
     * Set by stop() while a clip runs, until the STOP event that call causes arrives.
     */
    volatile boolean stopRequested;

    class MultiEventListener implements MetaEventListener, LineListener
    {
        public void meta(MetaMessage meta)
        {
            // meta type 47 marks the end of a midi track
            if (meta.getType() == 47)
                notifyListeners();
        }

        public void update(LineEvent event)
        {
            // A clip posts STOP whether it ran out or was stopped, so the STOP caused by stop()
            // is skipped and listeners are called only when the clip ran out.
            if (event.getType().equals(LineEvent.Type.STOP))
            {
                if (stopRequested)
                    stopRequested = false;
                else
                    notifyListeners();
            }
        }
    }

    /**
     * The meta listener is added here once because the sequencer field is never replaced; a MIDI
     * failure throws before the listener list exists.
     */
    public SoundPlayer() throws SoundException
    {
        try
        {
            sequencer = MidiSystem.getSequencer();
            sequencer.addMetaEventListener(eventChecker);
        }
        catch (MidiUnavailableException e)
        {
            e.printStackTrace();
            throw new SoundException("Midi is unavailable", e);
        }

        // Starts with room for one listener and grows one slot at a time.
        listeners = new Vector<Listener>(1, 1);
    }

    public SoundPlayer(File file) throws SoundException
    {
        this();
        // Resolves to the public load(File), which goes through load(Object), so a subclass
        // override of that method applies here too.
        load(file);
    }

    public SoundPlayer(URL url) throws SoundException
    {
        this();
        load(url);
    }

    public SoundPlayer(InputStream in) throws SoundException
    {
        this();
        load(in);
    }

    public SoundPlayer(Sequence sequence) throws SoundException
    {
        this();
        load(sequence);
    }

    public static void beep()
    {
        Toolkit.getDefaultToolkit().beep();
    }

    public synchronized void load(Sequence sequence) throws SoundException
    {
        close();

        try
        {
            // Assigned before setSequence so that a failure can be undone by the close calls
            // below, which null it again.
            this.sequence = sequence;

            // Needed because close, run just above, closes the sequencer.
            if (!sequencer.isOpen()) sequencer.open();

            sequencer.setSequence(this.sequence);
            currentSoundSource = sequence;
        }
        catch (InvalidMidiDataException ex)
        {
            close();
            throw new SoundException("sound data is invalid or not supported", sequence, ex);
        }
        catch (MidiUnavailableException ex)
        {
            close();
            throw new SoundException("midi system unavailable", sequence, ex);
        }
    }

    synchronized void load(InputStream in) throws SoundException
    {
        close();

        try
        {
            audioStream = AudioSystem.getAudioInputStream(in);

            DataLine.Info info = new DataLine.Info(Clip.class, audioStream.getFormat());

            clip = (Clip)AudioSystem.getLine(info);
            // Opening the clip reads the audio data into it; the listener is added only after open
            // succeeds.
            clip.open(audioStream);
            clip.addLineListener(eventChecker);
        }
        catch (IOException ex)
        {
            close();
            throw new SoundException("IO error while accessing stream", ex);
        }
        catch (LineUnavailableException ex)
        {
            close();
            throw new SoundException("audio line unavailable", ex);
        }
        catch (UnsupportedAudioFileException ex)
        {
            try
            {
                // Reads the same stream again as MIDI; load(Sequence) closes first and then sets
                // sequence.
                load(MidiSystem.getSequence(in));
            }
            catch (IOException e)
            {
                close();
                throw new SoundException("IO error while accessing stream", in, e);
            }
            catch (InvalidMidiDataException e)
            {
                close();
                throw new SoundException("stream data not recognized as sound or not valid", ex);
            }
        }

        // Reached after either branch, so a stream read as MIDI reports the stream, not the
        // Sequence, as its source.
        currentSoundSource = in;
    }

    public synchronized void load(URL url) throws SoundException
    {
        this.load((Object)url);
    }

    public synchronized void load(File file) throws SoundException
    {
        this.load((Object)file);
    }

    public synchronized void load(SampleSounds sound) throws SoundException
    {
        this.load((Object)sound);
    }

    protected synchronized void load(Object sound) throws SoundException
    {
        close();

        try
        {
            // Unwrapped first, so the sampled and MIDI attempts and the stored source all use the
            // URL.
            if (sound instanceof SampleSounds)
                sound = ((SampleSounds)sound).getResource();

            // Any other type throws SoundException here, after close but before any stream is
            // opened; the catches below do not take it.
            if (sound instanceof URL)
                audioStream = AudioSystem.getAudioInputStream((URL)sound);
            else if (sound instanceof File)
                audioStream = AudioSystem.getAudioInputStream((File)sound);
            else
                throw new SoundException("sound object not recognized");

            DataLine.Info info = new DataLine.Info(Clip.class, audioStream.getFormat());
            clip = (Clip)AudioSystem.getLine(info);
            clip.open(audioStream);
            clip.addLineListener(eventChecker);
        }
        catch (LineUnavailableException e)
        {
            close();
            throw new SoundException("audio line unavailable", e);
        }
        catch (IOException e)
        {
            close();
            throw new SoundException("IO error while reading object", sound, e);
        }
        catch (IllegalArgumentException e)
        {
            // AudioSystem.getLine throws IllegalArgumentException when no installed line matches
            // the clip format.
            close();
            throw new SoundException("no line available", e);
        }
        catch (UnsupportedAudioFileException e)
        {
            try
            {
                if (sound instanceof URL)
                {
                    load(MidiSystem.getSequence((URL)sound));
                }
                else if (sound instanceof File)
                {
                    load(MidiSystem.getSequence((File)sound));
                }
                else
                    throw new SoundException("sound object not recognized", sound, null);
            }
            catch (IOException ex)
            {
                close();
                throw new SoundException("IO error while reading object", sound, ex);
            }
            catch (InvalidMidiDataException ex)
            {
                close();
                throw new SoundException("data is neither supported sampled audio nor midi", sound, ex);
            }
        }

        // As with streams, a source loaded as MIDI is recorded as the File or URL, which lets
        // getSongInfo show its name.
        currentSoundSource = sound;
    }

    /**
     * Checks sequence before clip and returns -1 when nothing is loaded.
     */
    public long getMicrosecondLength()
    {
        if (sequence != null)
            return sequence.getMicrosecondLength();
        else if (clip != null)
            return clip.getMicrosecondLength();
        else
            return -1;
    }

    public long getMicrosecondPosition()
    {
        if (sequence != null)
            return sequencer.getMicrosecondPosition();
        else if (clip != null)
            return clip.getMicrosecondPosition();
        else
            return -1;
    }

    /**
     * Positions whichever of sequencer and clip is loaded; with nothing loaded it does nothing.
     */
    public synchronized void setMicrosecondPosition(long microseconds)
    {
        if (sequence != null)
            sequencer.setMicrosecondPosition(microseconds);

        if (clip != null)
            clip.setMicrosecondPosition(microseconds);
    }

    public Object getCurrentSoundSource() { return currentSoundSource; }

    public String getSoundTypeDescription()
    {
        if (audioStream != null)
            return audioStream.getFormat().toString();
        else if (sequence != null)
            return "Midi sequence";

        return null;
    }

    public String getSongInfo()
    {
        String name = null;
        String location = null;
        // Only File and URL sources give details; streams, Sequences and no source yield the fixed
        // text.
        if (currentSoundSource instanceof File)
        {
            name = ((File)currentSoundSource).getName();
            location = ((File)currentSoundSource).getPath();
        }
        else if (currentSoundSource instanceof URL)
        {
            // For a URL the name is getFile, which keeps the query, and the location is getPath;
            // for file:/a/b.wav?x=1 they are /a/b.wav?x=1 and /a/b.wav.
            name = ((URL)currentSoundSource).getFile();
            location = ((URL)currentSoundSource).getPath();
        }
        else
            return "no info available";

        // Times are divided by 1000 for Stopwatch.timeAsString, e.g. 1500000 microseconds becomes
        // 1500.
        return "File name: " + name + "\nLocation: " + location + "\nType: " + getSoundTypeDescription() + "\n"
                + "length: " + Stopwatch.timeAsString(getMicrosecondLength() / 1000) + "\n"
                + "current position at: " + Stopwatch.timeAsString(getMicrosecondPosition() / 1000) + "\n"
                + "playing: " + isPlaying();
    }

    public synchronized void close()
    {
        // Stopping first sets stopRequested for an active clip, so the STOP event this causes does
        // not reach listeners; stop is virtual, so a subclass's stop runs too.
        stop();

        try
        {
            if (audioStream != null)
                audioStream.close();
        }
        catch (IOException ignore)
        {
        }

        if (clip != null)
            clip.close();

        clip = null;
        audioStream = null;
        sequence = null;
        // Closed on every call, even for a sampled sound; load(Sequence) reopens it when needed.
        sequencer.close();

        currentSoundSource = null;
    }

    public synchronized void play()
    {
        // Returns at once while already playing; clip.start resumes from the clip's current
        // position.
        if (this.isPlaying())
            return;

        if (clip != null)
        {
            clip.start();
        }
        else if (sequence != null)
        {
            if (sequencer.isRunning())
                return;

            sequencer.start();
        }
    }

    public boolean isPlaying()
    {
        if (clip != null)
        {
            if (clip.isActive())
                return true;
        }
        else if (sequence != null)
        {
            if (sequencer.isRunning())
                return true;
        }

        return false;
    }

    public synchronized void stop()
    {
        if (clip != null)
        {
            // The flag is set only for an active clip; update clears it at the next STOP instead
            // of telling listeners.
            if (clip.isActive())
                stopRequested = true;
            clip.stop();
        }
        else if (sequence != null)
            sequencer.stop();
    }

    protected void finalize()
    {
        close();
    }

    /**
     * Called with the player when playback ends on its own, not after stop or close.
     */
    public interface Listener extends EventListener
    {
        void musicStopped(SoundPlayer sound);
    }

    Vector<Listener> listeners;

    public void addListener(Listener hl)
    {
        listeners.add(hl);
    }

    /**
     * Runs on whichever thread delivered the end event, not on the thread that called play.
     */
    protected void notifyListeners()
    {
        for (Listener l: listeners)
            l.musicStopped(this);
    }

    /**
     * Returns right after starting; load errors are dropped, and the player closes itself from its
     * listener when the sound ends.
     */
    public static void play(final URL url)
    {
        try
        {
            final SoundPlayer player = new SoundPlayer(url);
            SoundPlayer.Listener listener = new SoundPlayer.Listener()
            {
                public void musicStopped(SoundPlayer sound)
                {
                    player.close();
                }
            };

            player.addListener(listener);
            player.play();
        }
        catch (SoundException ignore)
        {
        }
    }

    public static void playAndWait(final URL url)
    {
        try
        {
            // Shared with the listener, which clears it after closing the player; that ends the
            // polling loop below.
            final Placeholder<Boolean> flag = new Placeholder<Boolean>(true);
            final SoundPlayer player = new SoundPlayer(url);
            SoundPlayer.Listener listener = new SoundPlayer.Listener()
            {
                public void musicStopped(SoundPlayer sound)
                {
                    player.close();
                    flag.setValue(false);
                }
            };

            player.addListener(listener);
            player.play();

            // Polls with Misc.pause(200L) until musicStopped has run; a load failure skips the
            // loop and returns at once.
            while (flag.getValue())
                Misc.pause(200L);
        }
        catch (SoundException ignore)
        {
        }
    }
}
