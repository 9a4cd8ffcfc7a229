package com.lanrerel.util.gui;

import static org.junit.Assert.assertEquals;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;

import org.junit.Test;

/**
 * A function is plotted on its axes at the panel's scale.
 */
public class Plot2DFunctionTest
{
	@Test
	public void plotsTheFunctionOnItsAxes()
	{
		Plot2DFunction plot = new Plot2DFunction(x -> x, "f(x) = x");
		BufferedImage img = new BufferedImage(600, 400, BufferedImage.TYPE_INT_RGB);
		Graphics g = img.getGraphics();
		plot.paint(g);
		g.dispose();
		// 100 pixels a unit, origin at (300, 200): f(1) = 1 lies at (400, 100)
		assertEquals(Color.blue.getRGB(), img.getRGB(400, 100));
		assertEquals(Color.darkGray.getRGB(), img.getRGB(300, 350));
		assertEquals(Color.darkGray.getRGB(), img.getRGB(50, 200));
	}
}
