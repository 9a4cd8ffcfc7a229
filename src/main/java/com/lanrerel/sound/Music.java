/*
 * Declares playNote, whose body is empty, so calling it does nothing.
 */
package com.lanrerel.sound;

class Music
{
    void playNote()
    {
    }
}
