/*
 * Stand-in for de.vdheide.mp3.ID3v2IllegalVersionException (the de.vdheide.mp3 ID3 library is not served by any
 * repository); this replacement hands the work on to com.mpatric:mp3agic.
 * Thrown when the ID3v2 tag has a version that cannot be read.
 */
package de.vdheide.mp3;

public class ID3v2IllegalVersionException extends ID3v2Exception
{
	private static final long serialVersionUID = 1L;

	public ID3v2IllegalVersionException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
