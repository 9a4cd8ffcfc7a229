/*
 * Names the theme "Charcoal" and hands CustomTheme six fixed colours: dark greys, black and a
 * purple-grey.
 */
package com.lanrerel.util.gui;

import java.awt.Color;

/**
 * Metal theme in dark greys.
 */
public class CharcoalTheme extends CustomTheme
{
	public CharcoalTheme()
	{
		super("Charcoal", new Color(66, 33, 66), new Color(90, 86, 99), new Color(99, 99, 99), new Color(0, 0, 0), new Color(51, 51, 51), new Color(102, 102, 102));
	}
}
