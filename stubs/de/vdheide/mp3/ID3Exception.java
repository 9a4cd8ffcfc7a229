/*
 * Stand-in for de.vdheide.mp3.ID3Exception (the de.vdheide.mp3 ID3 library is not served by any
 * repository); this replacement hands the work on to com.mpatric:mp3agic.
 * Thrown when the ID3 tag cannot be written.
 */
package de.vdheide.mp3;

public class ID3Exception extends Exception
{
	private static final long serialVersionUID = 1L;

	public ID3Exception(String message, Throwable cause)
	{
		super(message, cause);
	}
}
