package com.lanrerel.image;

/**
 * Thrown when an image source (a scanner) fails to deliver an image.
 */
public class ImageTransferException extends Exception
{
	private static final long serialVersionUID = -3619271526360405982L;

	public ImageTransferException(Throwable cause)
	{
		super(cause);
	}

	public ImageTransferException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
