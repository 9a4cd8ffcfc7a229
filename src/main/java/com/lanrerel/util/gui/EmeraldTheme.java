/*
 * Names the theme "Emerald" and hands CustomTheme three shades of green, darkest first.
 */
package com.lanrerel.util.gui;

import java.awt.Color;

/**
 * Metal theme in greens.
 */
public class EmeraldTheme extends CustomTheme
{
	public EmeraldTheme()
	{
		super("Emerald", new Color(51, 142, 71), new Color(102, 193, 122), new Color(153, 244, 173));
	}
}
