/*
 * Stand-in for com.twainconnect.core.TwainEvent of the Windows TWAIN scanner library that cannot
 * be had here (see TwainConnect): carries a captured image.
 */
package com.twainconnect.core;

import java.awt.image.BufferedImage;
import java.util.EventObject;

public class TwainEvent extends EventObject
{
	private static final long serialVersionUID = 1L;
	private final transient BufferedImage image;

	public TwainEvent(Object source, BufferedImage image)
	{
		super(source);
		this.image = image;
	}

	public BufferedImage getBufferedImage()
	{
		return image;
	}
}
