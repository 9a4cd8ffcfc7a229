package com.lanrerel.util.gui;

import java.awt.Color;

/**
 * Metal theme in rusty reds and browns.
 */
public class MarsTheme extends CustomTheme
{
	public MarsTheme()
	{
		super("Mars", new Color(102, 51, 0), new Color(204, 102, 51), new Color(255, 153, 102), new Color(102, 51, 51), new Color(153, 102, 102), new Color(204, 170, 153));
	}
}
