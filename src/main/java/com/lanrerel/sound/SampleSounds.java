/*
 * Names bundled sound resources, each paired with a fixed length that getTime returns to satisfy
 * Timed. The constructor resolves each path through Settings.getResource when the enum is
 * initialised. play and playAndWait pass that URL to SoundPlayer's static helpers; the first
 * returns at once and the second blocks until the sound ends.
 */
package com.lanrerel.sound;

import com.lanrerel.Settings;
import com.lanrerel.calendar.Timed;

import java.net.URL;

public enum SampleSounds implements Timed
{
    DOH("com/lanrerel/resource/media/doh.wav", 324),
    MESSAGE4U("com/lanrerel/resource/media/message4u.wav", 1213),
    NI("com/lanrerel/resource/media/ni.wav", 523),
    RING("com/lanrerel/resource/media/ringin.wav", 906),
    DISAPPOINTED("com/lanrerel/resource/media/disappointed.wav", 1777),
    DERANGED("com/lanrerel/resource/media/deranged.wav", 2508),
    RAGTIME("com/lanrerel/resource/media/GoodOldDays.mid", 59000),
    REGISTER("com/lanrerel/resource/media/register.wav", 681),
    TYPING("com/lanrerel/resource/media/type.wav", 208);

    private final URL url;
    private final long length;

    private SampleSounds(String resource, long length)
    {
        url = Settings.getResource(resource);
        this.length = length;
    }

    public URL getResource()
    {
        return url;
    }

    public long getTime()
    {
        return length;
    }

    public void play()
    {
        SoundPlayer.play(url);
    }

    public void playAndWait()
    {
        SoundPlayer.playAndWait(url);
    }
}
