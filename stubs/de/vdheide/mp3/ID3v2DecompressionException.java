/*
 * Stand-in for de.vdheide.mp3.ID3v2DecompressionException (the de.vdheide.mp3 ID3 library is not served by any
 * repository); this replacement hands the work on to com.mpatric:mp3agic.
 * Thrown when a compressed ID3v2 frame cannot be decompressed.
 */
package de.vdheide.mp3;

public class ID3v2DecompressionException extends ID3v2Exception
{
	private static final long serialVersionUID = 1L;

	public ID3v2DecompressionException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
