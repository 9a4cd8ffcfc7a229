/*
 * Adds MP3 playback to the inherited sampled and MIDI player. Loading a file, URL or stream first
 * tries the inherited path, and opens the data with a JZPlayer only when that throws
 * SoundException. A non-null mplayer marks a loaded MP3; the query, play, stop and close methods
 * branch on it and otherwise defer to SoundPlayer. Play runs the JZPlayer on its own thread,
 * tracked by mrun, and that thread notifies the inherited listeners on completion. Since the
 * inherited loads call the overridden close first, any load drops a previous MP3.
 */
package com.lanrerel.sound;

import com.lanrerel.ThirdParty;
import com.lanrerel.calendar.Stopwatch;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import javazoom.jl.decoder.JavaLayerException;

/**
 * MP3Player implements a mp3 decoding and playing system to the existing classes for sound playing
 */
@ThirdParty("javazoom.jl")
public class MP3Player extends SoundPlayer
{
    /**
     * Non-null only while MP3 data is loaded; set by load(InputStream) and cleared by close.
     */
    JZPlayer mplayer;

    /**
     * Loads nothing, but the implicit super call still obtains the MIDI sequencer and throws
     * SoundException if MIDI is unavailable.
     */
    public MP3Player() throws SoundException
    {
    }

    public MP3Player(File file) throws SoundException
    {
        // The cast picks the load(Object) overload, which tries sampled audio, then MIDI, then
        // MP3.
        load((Object)file);
    }

    public MP3Player(URL url) throws SoundException
    {
        load((Object)url);
    }

    public MP3Player(InputStream in) throws SoundException
    {
        load(in);
    }

    synchronized void load(InputStream in) throws SoundException
    {
        // AudioSystem may need mark and reset to let several parsers probe a stream and rewind, so
        // unmarkable streams are buffered; the same wrapped stream is then handed to JZPlayer.
        if (!in.markSupported())
            in = new BufferedInputStream(in);
        try
        {
            // The inherited load starts with close, which through the override also closes any
            // previous MP3, so a failure here leaves no old player behind.
            super.load(in);
        }
        catch (SoundException err)
        {
            try
            {
                mplayer = new JZPlayer(in);
                currentSoundSource = in;
            }
            catch (JavaLayerException ex)
            {
                throw new SoundException("data found invalid even after trying mp3", ex);
            }
        }
    }

    /**
     * A SampleSounds that is neither sampled audio nor MIDI ends in the final else and its error
     * is rethrown, because only the inherited load turns it into a URL.
     */
    protected synchronized void load(Object sound) throws SoundException
    {
        try
        {
            super.load(sound);
        }
        catch (SoundException err)
        {
            try
            {
                if (sound instanceof File)
                {
                    // The stream is closed here only if loading fails; on success it is left open.
                    final InputStream stream = new FileInputStream((File)sound);
                    try
                    {
                        load(stream);
                    }
                    catch (SoundException ex)
                    {
                        closeQuietly(stream);
                        throw ex;
                    }
                    // Stores the File rather than the stream set inside load(stream), so
                    // getSongInfo and getMicrosecondLength can read MP3FileProperties from it.
                    currentSoundSource = sound;
                }
                else if (sound instanceof URL)
                {
                    final InputStream stream = ((URL)sound).openStream();
                    try
                    {
                        load(stream);
                    }
                    catch (SoundException ex)
                    {
                        closeQuietly(stream);
                        throw ex;
                    }
                    currentSoundSource = sound;
                }
                else
                    throw err;
            }
            catch (IOException ex)
            {
                throw new SoundException("IO error while loading sound", ex);
            }
        }
    }

    private static void closeQuietly(InputStream stream)
    {
        try
        {
            stream.close();
        }
        catch (IOException ignore)
        {
        }
    }

    public String getSoundTypeDescription()
    {
        if (mplayer != null)
            return "MP3";
        else
            return super.getSoundTypeDescription();
    }

    /**
     * Only a File source gives MP3 details. Any other source fails the cast and falls back to the
     * inherited text, and so does no source at all.
     */
    public String getSongInfo()
    {
        if (currentSoundSource == null)
            return super.getSongInfo();
        try
        {
            final MP3FileProperties p = new MP3FileProperties((File)currentSoundSource);
            String name = ((File)currentSoundSource).getName();
            String location = ((File)currentSoundSource).getPath();
            // The position is divided by 1000 for Stopwatch.timeAsString, e.g. 215000000
            // microseconds becomes 215000.
            return "File name: " + name + "\nLocation: " + location + "\n" + p.getPropertiesAsString() + "\n"
                + "current position at: " + Stopwatch.timeAsString(getMicrosecondPosition() / 1000) + "\n"
                + "playing: " + isPlaying();
        }
        catch (ClassCastException e)
        {
            return super.getSongInfo();
        }
        catch (SoundException e)
        {
            return super.getSongInfo();
        }
    }

    public long getMicrosecondLength()
    {
        // MP3 data loaded from a stream or URL skips this and gets -1 from the inherited method,
        // because the failed inherited load left clip and sequence null.
        if ((mplayer != null) && currentSoundSource instanceof File)
        {
            try
            {
                final MP3FileProperties p = new MP3FileProperties((File)currentSoundSource);
                // The length is scaled by 1000 to microseconds, e.g. 215000 becomes 215000000.
                return p.getLength() * 1000;
            }
            catch (SoundException ignore)
            {
            }
        }
        return super.getMicrosecondLength();
    }

    public long getMicrosecondPosition()
    {
        // The position is scaled by 1000 in long, so the product cannot overflow int.
        if (mplayer != null)
            return ((long)mplayer.getPosition()) * 1000;
        return super.getMicrosecondPosition();
    }

    public boolean isMP3() { return (mplayer != null); }

    public synchronized void close()
    {
        super.close();

        if (mplayer != null)
        {
            // Runs after super.close, whose stop call has already stopped this player.
            mplayer.close();
            mplayer = null;
            mrun = false;
        }
    }

    /**
     * True while the playback thread of the loaded MP3 runs. isPlaying reports this flag for MP3s.
     */
    boolean mrun = false;

    public synchronized void play()
    {
        if (mplayer != null)
        {
            if (isPlaying())
                return;

            // The thread keeps this reference, so it goes on using its own player even if a later
            // load replaces the field.
            final JZPlayer p = mplayer;
            final Thread t = new Thread()
            {
                public void run()
                {
                    try
                    {
                        p.play();
                    }
                    catch (JavaLayerException e)
                    {
                    }

                    // Reached after play returns, and also after a decoding exception. Cleared
                    // before listeners are told, so they see the player stopped; close has
                    // cleared it already if another MP3 replaced this one.
                    synchronized (MP3Player.this)
                    {
                        if (mplayer == p)
                            mrun = false;
                    }
                    // Listeners are notified only when the player reports completion, and outside
                    // the monitor.
                    if (p.isComplete())
                        notifyListeners();
                }
            };
            t.start();
            // Set after start but still inside the monitor, so the thread's synchronized block
            // that clears mrun cannot run before this assignment.
            mrun = true;
        }
        else
            super.play();
    }

    public boolean isPlaying()
    {
        if (mplayer != null)
            return mrun;
        else
            return super.isPlaying();
    }

    public synchronized void stop()
    {
        // mrun is not cleared here; it changes only in close or when the playback thread's play
        // call returns.
        if (mplayer != null)
            mplayer.stop();
        else
            super.stop();
    }

    protected void finalize()
    {
        close();
    }
}
