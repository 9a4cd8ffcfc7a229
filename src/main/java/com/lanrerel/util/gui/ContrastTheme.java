package com.lanrerel.util.gui;

import java.awt.Color;

/**
 * Metal theme of strong contrast: black on white.
 */
public class ContrastTheme extends CustomTheme
{
	public ContrastTheme()
	{
		super("Contrast", new Color(0, 0, 0), new Color(204, 204, 204), new Color(255, 255, 255), new Color(102, 102, 102), new Color(204, 204, 204), new Color(255, 255, 255));
	}
}
