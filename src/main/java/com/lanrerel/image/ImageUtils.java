package com.lanrerel.image;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;

import net.sourceforge.barbecue.Barcode;
import net.sourceforge.barbecue.BarcodeFactory;
import net.sourceforge.barbecue.BarcodeImageHandler;

/**
 * Image helpers that work without a display.
 */
public final class ImageUtils
{
	public static final Font DEFAULT_FONT = new Font(Font.SANS_SERIF, Font.PLAIN, 14);

	private ImageUtils()
	{
	}

	/**
	 * Draws any image (for example a Toolkit image still loading) into a BufferedImage. A
	 * BufferedImage is returned as it is. The result has an alpha channel only if the image has
	 * translucent pixels, so it can be written as JPEG as well.
	 *
	 * @return the rendered image or null for null
	 */
	public static BufferedImage renderImage(Image image)
	{
		if (image == null || image instanceof BufferedImage)
			return (BufferedImage) image;
		// ImageIcon waits until a Toolkit image is fully loaded
		image = new ImageIcon(image).getImage();
		int w = Math.max(1, image.getWidth(null));
		int h = Math.max(1, image.getHeight(null));
		BufferedImage argb = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = argb.createGraphics();
		g.drawImage(image, 0, 0, null);
		g.dispose();
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++)
				if ((argb.getRGB(x, y) >>> 24) != 0xff)
					return argb;
		BufferedImage rgb = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		g = rgb.createGraphics();
		g.drawImage(argb, 0, 0, null);
		g.dispose();
		return rgb;
	}

	/**
	 * @param format an ImageIO format name such as "png" or "jpg"
	 * @return the encoded image
	 * @throws IOException if no writer for the format takes the image
	 */
	public static byte[] serialize(Image image, String format) throws IOException
	{
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		if (!ImageIO.write(renderImage(image), format, bout))
			throw new IOException("no image writer for format " + format);
		return bout.toByteArray();
	}

	/**
	 * @return the image decoded from bytes of any ImageIO format
	 * @throws IOException if the bytes are no readable image
	 */
	public static BufferedImage deserialize(byte[] bytes) throws IOException
	{
		BufferedImage image = ImageIO.read(new ByteArrayInputStream(bytes));
		if (image == null)
			throw new IOException("not a readable image (" + bytes.length + " bytes)");
		return image;
	}

	/**
	 * @return a copy of the part of image inside area
	 */
	public static BufferedImage crop(Image image, Rectangle area)
	{
		BufferedImage bi = renderImage(image);
		Rectangle r = area.intersection(new Rectangle(0, 0, bi.getWidth(), bi.getHeight()));
		if (r.isEmpty())
			throw new IllegalArgumentException("area outside image: " + area);
		ColorModel cm = bi.getColorModel();
		BufferedImage result = new BufferedImage(cm, cm.createCompatibleWritableRaster(r.width, r.height),
			cm.isAlphaPremultiplied(), null);
		bi.getSubimage(r.x, r.y, r.width, r.height).copyData(result.getRaster());
		return result;
	}

	/**
	 * @return image turned clockwise by degrees around its centre, on a canvas just large enough
	 *         to hold it
	 */
	public static BufferedImage rotate(Image image, double degrees)
	{
		BufferedImage bi = renderImage(image);
		double rad = Math.toRadians(degrees);
		double sin = Math.abs(Math.sin(rad)), cos = Math.abs(Math.cos(rad));
		int w = bi.getWidth(), h = bi.getHeight();
		int nw = (int) Math.round(w * cos + h * sin);
		int nh = (int) Math.round(h * cos + w * sin);
		BufferedImage result = new BufferedImage(Math.max(1, nw), Math.max(1, nh), BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = result.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		AffineTransform at = new AffineTransform();
		at.translate(nw / 2.0, nh / 2.0);
		at.rotate(rad);
		at.translate(-w / 2.0, -h / 2.0);
		g.drawImage(bi, at, null);
		g.dispose();
		return result;
	}

	/**
	 * @return a new image of the given size filled with the colour
	 */
	public static BufferedImage paintImage(Color color, Dimension size)
	{
		BufferedImage image = new BufferedImage(size.width, size.height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(color);
		g.fillRect(0, 0, size.width, size.height);
		g.dispose();
		return image;
	}

	/**
	 * @return the text in black on white in the default font
	 */
	public static BufferedImage generateTextImage(String text)
	{
		return generateTextImage(text, DEFAULT_FONT, Color.black, Color.white, true);
	}

	/**
	 * @param font the font (the default font if null)
	 * @param background the background colour (white if null)
	 * @return the text on one line, with a small margin
	 */
	public static BufferedImage generateTextImage(String text, Font font, Color foreground, Color background,
		boolean antiAlias)
	{
		font = font == null ? DEFAULT_FONT : font;
		BufferedImage scratch = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB);
		Graphics2D sg = scratch.createGraphics();
		FontMetrics fm = sg.getFontMetrics(font);
		sg.dispose();
		int margin = 2;
		int w = Math.max(1, fm.stringWidth(text) + 2 * margin);
		int h = fm.getAscent() + fm.getDescent() + 2 * margin;
		BufferedImage image = paintImage(background == null ? Color.white : background, new Dimension(w, h));
		Graphics2D g = image.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, antiAlias ? RenderingHints.VALUE_TEXT_ANTIALIAS_ON
			: RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
		g.setFont(font);
		g.setColor(foreground == null ? Color.black : foreground);
		g.drawString(text, margin, margin + fm.getAscent());
		g.dispose();
		return image;
	}

	/**
	 * Draws a barcode with barbecue's BarcodeFactory.create&lt;type&gt; (for example "Code128",
	 * "EAN13", "Code39").
	 *
	 * @param type the barcode type; Code128 when null
	 * @param showLabel whether the code is written below the bars
	 */
	public static BufferedImage generateBarcodeImage(String code, String type, boolean showLabel) throws Exception
	{
		String name = "create" + (type == null ? "Code128" : type);
		Barcode barcode;
		try
		{
			try
			{
				barcode = (Barcode) BarcodeFactory.class.getMethod(name, String.class).invoke(null, code);
			}
			catch (NoSuchMethodException ex)
			{
				// types such as Code39 take a checksum flag as well
				Method m = BarcodeFactory.class.getMethod(name, String.class, boolean.class);
				barcode = (Barcode) m.invoke(null, code, false);
			}
		}
		catch (InvocationTargetException ex)
		{
			// the BarcodeException for a code the type cannot represent
			throw ex.getCause() instanceof Exception ? (Exception) ex.getCause() : ex;
		}
		barcode.setDrawingText(showLabel);
		return BarcodeImageHandler.getImage(barcode);
	}
}
