/*
 * Renders large black text on white and checks that the gocr program, run from an image and from a
 * PNG file, reads it back; the test is skipped when the program is missing.
 */
package com.lanrerel.image;

import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The gocr program recognises the text of a rendered image.
 */
public class GOCRTest
{
	/**
	 * The gocr.path system property can point to another executable.
	 */
	private static final String GOCR = System.getProperty("gocr.path", "/usr/bin/gocr");

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void recognisesRenderedText() throws Exception
	{
		Assume.assumeTrue("gocr is not installed", new File(GOCR).canExecute());
		// Bold 48-point dark-on-light text gives the OCR a clear picture to read.
		BufferedImage image = new BufferedImage(520, 120, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, image.getWidth(), image.getHeight());
		g.setColor(Color.BLACK);
		g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 48));
		g.drawString("HELLO 2026", 30, 80);
		g.dispose();

		GOCR ocr = new GOCR(GOCR);
		// The image is recognised first from memory and then from a PNG file; the recognised text
		// serves as the failure message.
		String fromImage = ocr.recognize(image);
		assertTrue(fromImage, fromImage.contains("HELLO"));
		File file = tmp.newFile("text.png");
		ImageIO.write(image, "png", file);
		String fromFile = ocr.recognize(file);
		assertTrue(fromFile, fromFile.contains("2026"));
	}
}
