/*
 * Stand-in for de.vdheide.mp3.TagFormatException (the de.vdheide.mp3 ID3 library is not served by any
 * repository); this replacement hands the work on to com.mpatric:mp3agic.
 * Thrown when a tag value has the wrong form.
 */
package de.vdheide.mp3;

public class TagFormatException extends Exception
{
	private static final long serialVersionUID = 1L;

	public TagFormatException(String message)
	{
		super(message);
	}

	public TagFormatException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
