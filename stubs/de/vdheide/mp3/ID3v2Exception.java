/*
 * Stand-in for de.vdheide.mp3.ID3v2Exception (the de.vdheide.mp3 ID3 library is not served by any
 * repository); this replacement hands the work on to com.mpatric:mp3agic.
 * Thrown when the ID3v2 tag cannot be read or written (deliberately not an ID3Exception).
 */
package de.vdheide.mp3;

public class ID3v2Exception extends Exception
{
	private static final long serialVersionUID = 1L;

	public ID3v2Exception(String message, Throwable cause)
	{
		super(message, cause);
	}
}
