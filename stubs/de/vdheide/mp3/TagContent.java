/*
 * Stand-in for de.vdheide.mp3.TagContent (the de.vdheide.mp3 ID3 library is not served by any
 * repository): the content of one tag frame, text or binary.
 */
package de.vdheide.mp3;

public class TagContent
{
	String text;
	byte[] binary;

	public TagContent()
	{
	}

	public void setContent(String text)
	{
		this.text = text;
	}

	/**
	 * @return the text, null when the frame is not set
	 */
	public String getTextContent()
	{
		return text;
	}

	/**
	 * @return the binary content, null when the frame is not set
	 */
	public byte[] getBinaryContent()
	{
		return binary;
	}
}
