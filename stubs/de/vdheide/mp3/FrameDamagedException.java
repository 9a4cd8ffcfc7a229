/*
 * Stand-in for de.vdheide.mp3.FrameDamagedException (the de.vdheide.mp3 ID3 library is not served by any
 * repository); this replacement hands the work on to com.mpatric:mp3agic.
 * Thrown when a tag frame of the file cannot be read.
 */
package de.vdheide.mp3;

public class FrameDamagedException extends Exception
{
	private static final long serialVersionUID = 1L;

	public FrameDamagedException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
