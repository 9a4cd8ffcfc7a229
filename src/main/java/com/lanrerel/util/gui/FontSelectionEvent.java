package com.lanrerel.util.gui;

import java.awt.Font;
import java.util.EventObject;

/**
 * Tells a FontSelectionListener which font has been selected.
 */
public class FontSelectionEvent extends EventObject
{
	private static final long serialVersionUID = 1L;
	private final Font font;

	public FontSelectionEvent(Object source, Font font)
	{
		super(source);
		this.font = font;
	}

	public Font getFont()
	{
		return font;
	}
}
