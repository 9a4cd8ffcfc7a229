/*
 * Tests the color path used by the bar renderer, the time graph's painting and the reading of EXIF
 * data. The EXIF tests write a small JPEG and splice a hand-built APP1 segment into it before
 * calling ExifUtils on the file. The TemporaryFolder rule gives each test its own folder, which it
 * removes afterwards.
 */
package com.lanrerel.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.GraphicsEnvironment;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

import javax.imageio.ImageIO;

import org.jfree.chart.axis.CategoryAxis;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.data.category.DefaultCategoryDataset;
import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Color paths (XML round trip, bar colors), the time graph and EXIF reading.
 */
public class ChartsAndExifTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void colorPathRoundTripAndBarColors() throws Exception
	{
		ColorPath path = new ColorPath();
		path.add(Color.BLUE, 0f);
		path.add(Color.RED, 100f);
		// Midway between blue at 0 and red at 100, the red and blue channels each land near half
		// of 255 and together add up to 255.
		assertEquals(new Color(127, 0, 128), path.getColor(50f));

		ByteArrayOutputStream xml = new ByteArrayOutputStream();
		path.exportXML(xml);
		// The true argument is passed as is.
		ColorPath read = new ColorPath(true);
		read.importXML(new ByteArrayInputStream(xml.toByteArray()));
		// Exporting and re-importing the XML must give an equal color map.
		assertEquals(path.getColorMap(), read.getColorMap());

		DefaultCategoryDataset data = new DefaultCategoryDataset();
		data.addValue(0, "load", "night");
		data.addValue(100, "load", "noon");
		ColorPathBarRenderer renderer = new ColorPathBarRenderer(path);
		// Creating the plot attaches the renderer to it, so the renderer can reach the dataset's
		// values.
		new CategoryPlot(data, new CategoryAxis(), new NumberAxis(), renderer);
		// The value 0 in column 0 gets the path's color at 0 (blue), and 100 in column 1 gets red,
		// so bars are colored by value.
		assertEquals(Color.BLUE, renderer.getItemPaint(0, 0));
		assertEquals(Color.RED, renderer.getItemPaint(0, 1));
	}

	@Test
	public void timeGraphPaintsValues() throws Exception
	{
		Assume.assumeFalse("needs a display", GraphicsEnvironment.isHeadless());
		// The graph is 300 by 100 pixels, matching the image it is painted into.
		JSimpleTimeGraph graph = new JSimpleTimeGraph(300, 100);
		for (int i = 0; i < 5; i++)
		{
			graph.add(i * i);
			// The pause gives each value its own time stamp.
			Thread.sleep(5);
		}
		BufferedImage image = new BufferedImage(300, 100, BufferedImage.TYPE_INT_RGB);
		// No layout has run, so the drawing component is given its size by hand before painting.
		graph.getComponent(0).setSize(300, 100);
		graph.getComponent(0).paint(image.getGraphics());
		int area = 0;
		for (int x = 0; x < 300; x++)
		{
			for (int y = 0; y < 100; y++)
			{
				Color c = new Color(image.getRGB(x, y));
				// Counts strongly red pixels; more than 1000 of the 30000 shows the values were
				// drawn as a filled area.
				if (c.getRed() > 200 && c.getGreen() < 150 && c.getBlue() < 150) area++;
			}
		}
		assertTrue("the graph draws the values as an area", area > 1000);
	}

	@Test
	public void readsExifOfJpeg() throws Exception
	{
		// false leaves out the subsampling tag.
		Properties props = ExifUtils.readExif(jpegWithExif(false));
		assertEquals("Lanrerel Optics", props.getProperty("[Exif IFD0]Make"));
		// The width comes from the JPEG frame header, which reports the 40 pixels the image was
		// written with.
		assertEquals("40 pixels", props.getProperty("[JPEG]Image Width"));
	}

	@Test
	public void readsExifWithUndescribedTag() throws Exception
	{
		// YCbCrSubSampling with a single value has no description
		Properties props = ExifUtils.readExif(jpegWithExif(true));
		assertEquals("Model T", props.getProperty("[Exif IFD0]Model"));
	}

	/**
	 * Writes a plain 40 by 30 JPEG and inserts the EXIF segment after its first two bytes, the
	 * start-of-image marker.
	 */
	private File jpegWithExif(boolean subSampling) throws Exception
	{
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
		byte[] plain = jpeg.toByteArray();
		byte[] exif = exifSegment("Lanrerel Optics", "Model T", subSampling);
		ByteArrayOutputStream withExif = new ByteArrayOutputStream();
		withExif.write(plain, 0, 2);
		withExif.write(exif);
		withExif.write(plain, 2, plain.length - 2);
		// newFile fails if the name already exists, which the per-test folder rules out.
		File file = tmp.newFile("photo.jpg");
		Files.write(file.toPath(), withExif.toByteArray());

		return file;
	}

	/**
	 * An APP1 segment with an EXIF IFD0 holding the camera make and model.
	 */
	private static byte[] exifSegment(String make, String model, boolean subSampling)
	{
		// The number of IFD entries: make and model, plus the subsampling tag when asked for.
		int tags = subSampling ? 3 : 2;
		byte[] mk = (make + "\0").getBytes(StandardCharsets.US_ASCII);
		byte[] md = (model + "\0").getBytes(StandardCharsets.US_ASCII);
		// The offset where the strings start: an 8-byte TIFF header, a 2-byte entry count, 12
		// bytes per entry and a 4-byte next-IFD offset; with 2 tags that is 8+2+24+4 = 38.
		int data = 8 + 2 + tags * 12 + 4;
		ByteBuffer tiff = ByteBuffer.allocate(data + mk.length + md.length);
		// "MM" declares big-endian order, which matches ByteBuffer's default; 42 is the TIFF
		// marker and 8 is the offset of the first IFD.
		tiff.put("MM".getBytes(StandardCharsets.US_ASCII)).putShort((short) 42).putInt(8);
		tiff.putShort((short) tags);
		// Tag 0x010F (Make) has type 2 (ASCII), a count that includes the trailing NUL, and points
		// to the first string.
		tiff.putShort((short) 0x010F).putShort((short) 2).putInt(mk.length).putInt(data);
		tiff.putShort((short) 0x0110).putShort((short) 2).putInt(md.length).putInt(data + mk.length);
		// A single SHORT value fits in the entry itself, so the value field holds 0 instead of an
		// offset.
		if (subSampling) tiff.putShort((short) 0x0212).putShort((short) 3).putInt(1).putInt(0);
		// A next-IFD offset of 0 ends the IFD chain, and the two strings follow it at the offset
		// computed above.
		tiff.putInt(0).put(mk).put(md);
		// The segment adds 2 marker bytes, 2 length bytes and the 6-byte "Exif\0\0" header to the
		// TIFF data.
		ByteBuffer segment = ByteBuffer.allocate(4 + 6 + tiff.capacity());
		// The length counts itself and the header but not the marker; without subsampling the TIFF
		// data is 38+16+8 = 62 bytes, so the length is 70.
		segment.put((byte) 0xFF).put((byte) 0xE1).putShort((short) (2 + 6 + tiff.capacity()));
		segment.put("Exif\0\0".getBytes(StandardCharsets.US_ASCII)).put(tiff.array());
		return segment.array();
	}
}
