package com.lanrerel.util.gui;

import java.awt.Color;

/**
 * Metal theme in blue-green water colours.
 */
public class AquaTheme extends CustomTheme
{
	public AquaTheme()
	{
		super("Aqua", new Color(102, 153, 153), new Color(128, 192, 192), new Color(159, 235, 235));
	}
}
