/*
 * Stand-in for de.vdheide.mp3.NoMP3FrameException (the de.vdheide.mp3 ID3 library is not served by any
 * repository); this replacement hands the work on to com.mpatric:mp3agic.
 * Thrown when the file holds no MPEG audio frame.
 */
package de.vdheide.mp3;

public class NoMP3FrameException extends Exception
{
	private static final long serialVersionUID = 1L;

	public NoMP3FrameException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
