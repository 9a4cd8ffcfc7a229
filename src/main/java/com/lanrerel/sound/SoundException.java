/*
 * Checked exception for failed sound loading; the three-argument constructor also keeps the source
 * that failed, such as a File, URL or Sequence, and getSoundObject returns it, or null otherwise.
 */
package com.lanrerel.sound;

public class SoundException extends Exception
{
    private static final long serialVersionUID = -4258444897261053315L;
    Object sound;

    public SoundException()
    {
    }

    public SoundException(String text)
    {
        super(text);
    }

    public SoundException(String text, Throwable cause)
    {
        super(text, cause);
    }

    public SoundException(String text, Object sound, Throwable cause)
    {
        super(text, cause);
        this.sound = sound;
    }
    
    public Object getSoundObject()
    {
        return sound;
    }
}
