package com.lanrerel.sound;

import com.lanrerel.ThirdParty;

import java.io.InputStream;

import javazoom.jl.decoder.JavaLayerException;
import javazoom.jl.player.Player;

/**
 * MP3 playback on javazoom's jlayer Player that can be stopped and resumed: play decodes frame
 * by frame until the end or until stop is called, and a later play goes on from there.
 */
@ThirdParty("javazoom.jl")
public class JZPlayer extends Player
{
    volatile boolean stopped;
    /** the position reached, kept since jlayer's Player reports 0 once it has closed itself */
    volatile int position;

    public JZPlayer(InputStream in) throws JavaLayerException
    {
        super(in);
    }

    /**
     * Blocks until the stream ends (isComplete turns true) or stop is called.
     */
    public void play() throws JavaLayerException
    {
        stopped = false;
        while (!stopped && play(1))
            position = super.getPosition();
    }

    /**
     * @return the playback position in milliseconds, at the end the position reached
     */
    public int getPosition()
    {
        return isComplete() ? position : super.getPosition();
    }

    public void stop()
    {
        stopped = true;
    }
}
