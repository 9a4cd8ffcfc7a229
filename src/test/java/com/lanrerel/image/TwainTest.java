/*
 * Acquires scanned pages through TwainAdapter on the event thread and through TwainConnector, and
 * checks that each image looks like a printed page. Results from the event-thread lambda go into a
 * list because the lambda cannot return them, and a checked exception is wrapped in
 * RuntimeException, which invokeAndWait rethrows inside an InvocationTargetException so the test
 * fails.
 */
package com.lanrerel.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * Images scanned through TwainAdapter and TwainConnector (against the scanner stand-in).
 */
public class TwainTest
{
	@Test
	public void adapterListsSourceAndAcquiresPages() throws Exception
	{
		final TwainAdapter twain = TwainAdapter.getInstance();
		// Slots in order: source list, default source, single image, list of pages from the first
		// source.
		final List<Object> results = new ArrayList<Object>();
		SwingUtilities.invokeAndWait(() -> {
			try
			{
				ArrayList<String> sources = twain.listSources();
				results.add(sources);
				results.add(twain.getDefaultSource());
				results.add(twain.acquireImage());
				// Asks the first listed source for 2 pages; the assertion below expects exactly
				// that many.
				results.add(twain.acquire(sources.get(0), 2));
			}
			catch (ImageTransferException ex)
			{
				throw new RuntimeException(ex);
			}
		});
		List<?> sources = (List<?>) results.get(0);
		assertEquals(1, sources.size());
		assertEquals(sources.get(0), results.get(1));
		assertPage((Image) results.get(2));
		assertEquals(2, ((List<?>) results.get(3)).size());
		// requestAndAcquire runs here on the test thread, not the event thread; only its first
		// image is checked.
		assertPage(twain.requestAndAcquire()[0]);
	}

	@Test
	public void connectorAcquiresPage() throws Exception
	{
		// The timeout is static, so it is set before the call and stays set for any later test.
		TwainConnector.timeout = 5000;
		final List<String> sources = new ArrayList<String>();
		SwingUtilities.invokeAndWait(() -> {
			try
			{
				sources.add(TwainAdapter.getInstance().getDefaultSource());
			}
			catch (Exception ex)
			{
				throw new RuntimeException(ex);
			}
		});
		assertPage(TwainConnector.acquireImage(sources.get(0)));
	}

	/**
	 * A page counts if it is wider than 100 pixels, taller than wide, and has more than 100 dark
	 * samples. Every second pixel in each direction is sampled, a quarter of the image, and only
	 * the lowest byte of the RGB value, the blue channel, is compared against 128.
	 */
	private static void assertPage(Image image)
	{
		assertNotNull(image);
		BufferedImage page = ImageUtils.renderImage(image);
		assertTrue(page.getWidth() > 100 && page.getHeight() > page.getWidth());
		int dark = 0;
		for (int y = 0; y < page.getHeight(); y += 2)
		{
			for (int x = 0; x < page.getWidth(); x += 2)
			{
				if ((page.getRGB(x, y) & 0xFF) < 128) dark++;
			}
		}
		assertTrue("page has print on it", dark > 100);
	}
}
