/*
 * Passes the name "Ruby" and three reds, from dark to light, to CustomTheme.
 */
package com.lanrerel.util.gui;

import java.awt.Color;

/**
 * Metal theme in reds.
 */
public class RubyTheme extends CustomTheme
{
	public RubyTheme()
	{
		super("Ruby", new Color(80, 10, 22), new Color(193, 10, 44), new Color(244, 10, 66));
	}
}
