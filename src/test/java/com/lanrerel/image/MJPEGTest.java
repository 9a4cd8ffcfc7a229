/*
 * Checks MJPEGReader and MJPEGHandler on multipart JPEG streams. The stream helper feeds frames
 * through a pipe to a reader on its own thread, which splits the bytes at the boundary, hands each
 * part to the handler and mirrors the raw bytes into copy streams; the handler counts images and,
 * with a MotionDetectorImpl attached, records an alert. A third test feeds the reader a fixed byte
 * string and collects the parts itself.
 */
package com.lanrerel.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Test;

/**
 * An MJPEG stream read frame by frame; a moving square raises the motion alert, a still one
 * does not.
 */
public class MJPEGTest
{
	private static final String BOUNDARY = "--frameboundary";

	@Test
	public void movingSquareRaisesAlert() throws Exception
	{
		// Square positions 0 to 120 in steps of 30: each frame moves the 40-pixel square by 30
		// pixels, so consecutive frames differ.
		MJPEGHandler handler = stream(new int[] { 0, 30, 60, 90, 120 });
		assertEquals(5, handler.getImageCount());
		assertTrue(handler.getLastAlert() > 0);
		// The current image is the decoded 160 by 120 frame.
		assertEquals(160, handler.getCurrentImage().getWidth());
	}

	@Test
	public void stillSquareRaisesNoAlert() throws Exception
	{
		// Five frames with the square at x = 60 give identical JPEG bytes, so there is no change
		// to detect and the alert stays 0.
		MJPEGHandler handler = stream(new int[] { 60, 60, 60, 60, 60 });
		assertEquals(5, handler.getImageCount());
		assertEquals(0, handler.getLastAlert());
	}

	@Test
	public void separatorAfterPartialSeparatorIsFound() throws Exception
	{
		final List<String> parts = new ArrayList<String>();
		// The first part ends in a dash and the boundary starts with two, so the text holds three
		// dashes in a row: matching must restart inside the dashes instead of skipping past them,
		// or the separator is missed.
		String data = "one-" + BOUNDARY + "\r\n\r\ntwo\r\n" + BOUNDARY + "\r\n\r\n";
		new MJPEGReader(new ByteArrayInputStream(data.getBytes(StandardCharsets.US_ASCII)),
			(BOUNDARY + "\r\n").getBytes(StandardCharsets.US_ASCII),
			(source, bytes) -> parts.add(new String(bytes, StandardCharsets.US_ASCII))).run();
		// The dash stays with the first part; the second part arrives without the blank line
		// before it and the line break after it, and the empty tail after the last separator
		// yields no part.
		assertEquals(List.of("one-", "two"), parts);
	}

	/**
	 * Streams one JPEG frame per square position, as a webcam would, and waits until all are
	 * handled.
	 */
	private static MJPEGHandler stream(int[] squareX) throws Exception
	{
		MJPEGHandler handler = new MJPEGHandler(10, 20);
		handler.setMotionDetector(new MotionDetectorImpl(10));
		handler.setAlertPeriod(0);
		PipedOutputStream camera = new PipedOutputStream();
		// The pipe buffer of 1 << 16 = 65536 bytes lets a whole part under that size be written
		// before the reader catches up.
		MJPEGReader reader = new MJPEGReader(new PipedInputStream(camera, 1 << 16),
			(BOUNDARY + "\r\n").getBytes(StandardCharsets.US_ASCII), handler);
		ByteArrayOutputStream copy = new ByteArrayOutputStream();
		// Every byte read is also written here, which the assertion after join checks by the
		// stream's closing boundary.
		reader.getCopyStreams().add(copy);
		// The reader runs until the pipe closes, so it needs a thread of its own while this one
		// writes.
		Thread thread = new Thread(reader);
		thread.start();
		for (int x : squareX)
		{
			writePart(camera, frame(x));
			// Spaces the frames 300 ms apart, as a camera would.
			Thread.sleep(300);
		}
		// A final boundary with an empty part ends the last JPEG, so it can be split off before
		// the pipe closes.
		camera.write((BOUNDARY + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
		camera.close();
		// Waits at most 10 seconds for the reader to see the closed pipe and stop.
		thread.join(10000);
		assertTrue("the copy ends as the stream", copy.toString("US-ASCII").endsWith(BOUNDARY + "\r\n\r\n"));
		// Handling may trail the reader, so the image count is polled for up to 50 × 100 ms.
		for (int i = 0; i < 50 && handler.getImageCount() < squareX.length; i++) Thread.sleep(100);
		return handler;
	}

	private static void writePart(OutputStream out, byte[] jpeg) throws Exception
	{
		// Each part is a boundary line, two headers, a blank line, the JPEG bytes and a closing
		// CRLF; Content-Length gives the exact byte count.
		out.write((BOUNDARY + "\r\nContent-Type: image/jpeg\r\nContent-Length: " + jpeg.length + "\r\n\r\n")
			.getBytes(StandardCharsets.US_ASCII));
		out.write(jpeg);
		out.write("\r\n".getBytes(StandardCharsets.US_ASCII));
		out.flush();
	}

	private static byte[] frame(int squareX) throws Exception
	{
		// A white 160 by 120 picture with a black 40 by 40 square at (squareX, 40); at x = 120 the
		// square reaches the right edge at pixel 159.
		BufferedImage image = new BufferedImage(160, 120, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, 160, 120);
		g.setColor(Color.BLACK);
		g.fillRect(squareX, 40, 40, 40);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "jpg", out);
		return out.toByteArray();
	}
}
