package com.lanrerel.sound;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Port;
import javax.sound.sampled.TargetDataLine;

/**
 * With no format it opens only the microphone port. With a format it opens only a capture line.
 */
class SoundRecorder
{
    public static final int MAX_RECORDING_TIME = 300000;

    Port port;
    TargetDataLine line;
    boolean recording;
    OutputStream outStream;
    Thread recorderThread;

    class RecorderThread extends Thread
    {
        public void run()
        {
            // Reads in chunks of a fifth of the line buffer, e.g. a 44100-byte buffer gives
            // 8820-byte reads.
            byte[] data = new byte[line.getBufferSize() / 5];

            // MAX_RECORDING_TIME ms of sound in bytes of the line's format.
            long max = (long)(line.getFormat().getFrameRate() * line.getFormat().getFrameSize()) * MAX_RECORDING_TIME / 1000;
            long total = 0;

            line.start();
            // The line runs only once the first read takes data from it, so that read comes before
            // the check. The loop ends when recording is cleared, when the line stops, when
            // MAX_RECORDING_TIME is recorded, or when a write fails.
            do
            {
                int numBytesRead = line.read(data, 0, data.length);
                total += numBytesRead;
                try
                {
                    // Save this chunk of data.
                    outStream.write(data, 0, numBytesRead);
                }
                catch (IOException ignore)
                {
                    break;
                }
            }
            while (recording && line.isRunning() && total < max);
        }
    }

    public SoundRecorder(AudioFormat format) throws SoundException
    {
        if (format == null)
        {
            try
            {
                port = (Port)AudioSystem.getLine(Port.Info.MICROPHONE);
                port.open();
            }
            catch (LineUnavailableException e)
            {
                throw new SoundException("line unavailable", e);
            }
            catch (IllegalArgumentException e)
            {
                throw new SoundException("no microphone port", e);
            }
        }
        else
        {
            DataLine.Info info = new DataLine.Info(TargetDataLine.class, format);
            // Checked before getLine so that an unsupported format gives a SoundException.
            if (!AudioSystem.isLineSupported(info))
                throw new SoundException("audio format is not supported");

            try
            {
                line = (TargetDataLine)AudioSystem.getLine(info);
                line.open(format);
            }
            catch (LineUnavailableException e)
            {
                throw new SoundException("line unavailable", e);
            }
        }
    }

    public synchronized void record()
    {
        // Does nothing while a recording is running. Otherwise each call starts a new buffer,
        // discarding earlier data.
        if (recording && recorderThread.isAlive()) return;
        outStream = new ByteArrayOutputStream();

        recorderThread = new RecorderThread();
        recording = true;
        recorderThread.start();
    }

    public boolean isRecording() { return recording; }

    /**
     * Clearing the flag ends the recorder thread after its current read.
     */
    public synchronized void pause()
    {
        recording = false;
    }

    /**
     * Stops the line and discards its unread data before the flag is cleared.
     */
    public synchronized void stop()
    {
        line.stop();
        line.flush();
        recording = false;
    }

    public synchronized void saveTo(File file)
    {
    }

    public synchronized void close()
    {
        if (line != null) line.close();
        if (port != null) port.close();
    }

    protected void finalize()
    {
        close();
    }
}
