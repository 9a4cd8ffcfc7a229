/*
 * Checks that the text and HTML-editor printables split their content into pages, and that plain
 * text sent to the default print service shows up as a new PDF file. The pages helper renders page
 * indices into throwaway images until the printable answers NO_SUCH_PAGE, and the pagination test
 * compares the resulting counts. The printer test is skipped when there is no default service;
 * otherwise it polls the output folder for a file that was not there before printing.
 */
package com.lanrerel.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Printable;

import javax.print.PrintServiceLookup;
import javax.swing.JEditorPane;

import org.junit.Assume;
import org.junit.Test;

/**
 * The text and editor printables lay out pages; printing through the system printer when
 * there is one (cups-pdf).
 */
public class PrintUtilitiesTest
{
	/**
	 * Counts pages by asking for index 0, 1, 2 and so on until the printable returns NO_SUCH_PAGE.
	 * For example, a two-page printable draws indices 0 and 1, refuses 2, and the result is 2.
	 */
	private static int pages(Printable p, PageFormat pf) throws Exception
	{
		int n = 0;
		// The cap of 100 keeps a printable that never answers NO_SUCH_PAGE from looping forever,
		// so such a printable counts as 100 pages.
		while (n < 100)
		{
			// Each index gets a fresh page-sized image, so one page's drawing does not carry over
			// into the next call.
			BufferedImage img = new BufferedImage((int) pf.getWidth(), (int) pf.getHeight(), BufferedImage.TYPE_INT_RGB);
			Graphics2D g = img.createGraphics();
			int r = p.print(g, pf, n);
			g.dispose();
			if (r == Printable.NO_SUCH_PAGE)
				break;
			n++;
		}
		return n;
	}

	@Test
	public void printablesPaginate() throws Exception
	{
		PageFormat pf = new PageFormat();
		StringBuilder sb = new StringBuilder();
		// 150 numbered lines are more than a default page holds, so at least two pages are
		// expected.
		for (int i = 0; i < 150; i++)
			sb.append("line ").append(i).append('\n');
		int longText = pages(new TextPrinter(sb.toString()), pf);
		assertTrue("pages: " + longText, longText >= 2);
		assertEquals(1, pages(new TextPrinter("short"), pf));

		JEditorPane pane = new JEditorPane("text/html", "<html><body><h1>Title</h1><p>text</p></body></html>");
		EditorPaneRenderer renderer = new EditorPaneRenderer(pane);
		// Scaled to the page width, the short HTML document fits on a single page.
		renderer.setScaleToPageWidth(true);
		assertEquals(1, pages(renderer, pf));
	}

	@Test
	public void printsTextOnTheDefaultPrinter() throws Exception
	{
		Assume.assumeTrue("no printer", PrintServiceLookup.lookupDefaultPrintService() != null);
		// cups-pdf writes into the folder of the setting test.printer.pdf.dir (default ~/PDF)
		java.io.File out = new java.io.File(com.lanrerel.Settings.getProperty("test.printer.pdf.dir",
			System.getProperty("user.home") + "/PDF"));
		// The folder may not exist yet; then list() is null and the snapshot is empty.
		java.util.List<String> before = java.util.Arrays.asList(out.list() == null ? new String[0] : out.list());
		PrintUtilities.printText("lanrerel print test");
		// Polls every 500 ms for up to 120 rounds, about a minute, and passes as soon as a .pdf
		// appears that was not in the snapshot.
		for (int i = 0; i < 120; i++, Thread.sleep(500))
			for (String name : out.list() == null ? new String[0] : out.list())
				if (name.endsWith(".pdf") && !before.contains(name))
					return;
		fail("no PDF printed into " + out);
	}
}
