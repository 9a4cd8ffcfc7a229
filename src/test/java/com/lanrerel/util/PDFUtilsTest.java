/*
 * Builds small PDFs with iText and runs the PDFUtils operations on them. The results are checked
 * by reading page counts, page text, page resources and rotation back with PdfReader. The tests
 * cover concatenating, extracting pages in a given order, splitting a file into one file per page,
 * stamping an image on one page, overlaying two documents page by page, rotating single pages and
 * rendering a panel. A last test points the print command setting at a shell script that records
 * its arguments.
 */
package com.lanrerel.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.itextpdf.text.Document;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfWriter;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;

import java.awt.Color;
import java.awt.Dimension;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;

import com.lanrerel.image.ImageUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Stamp, split, merge (concat and overlay), extract and rotate PDFs, checked with iText's reader.
 */
public class PDFUtilsTest
{
	/**
	 * A fresh folder for each test, deleted afterwards, so files such as doc2.pdf cannot carry
	 * over between tests.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Makes one page per string; every string after the first starts a new page.
	 */
	private static byte[] pdf(String... pages) throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Document doc = new Document();
		PdfWriter.getInstance(doc, out);
		doc.open();
		for (int i = 0; i < pages.length; i++)
		{
			if (i > 0)
				doc.newPage();
			doc.add(new Paragraph(pages[i]));
		}
		doc.close();
		return out.toByteArray();
	}

	/**
	 * Page numbers start at 1, as in iText.
	 */
	private static String text(byte[] pdf, int page) throws Exception
	{
		PdfReader reader = new PdfReader(pdf);
		try
		{
			return PdfTextExtractor.getTextFromPage(reader, page);
		}
		finally
		{
			reader.close();
		}
	}

	@Test
	public void concatExtractAndSplit() throws Exception
	{
		byte[] ab = pdf("alpha", "beta");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Two pages plus one give three, with "gamma" on the last.
		PDFUtils.concat(out, new ByteArrayInputStream(ab), new ByteArrayInputStream(pdf("gamma")));
		byte[] all = out.toByteArray();
		assertEquals(3, PDFUtils.getNumberOfPages(new ByteArrayInputStream(all)));
		assertTrue(text(all, 3).contains("gamma"));

		out = new ByteArrayOutputStream();
		// Pages are taken in the given order, 3 then 1. Page 9 does not exist in the three-page
		// input, so the result has 2 pages: "gamma", then "alpha".
		PDFUtils.extract(out, new ByteArrayInputStream(all), 3, 1, 9);
		byte[] picked = out.toByteArray();
		assertEquals(2, PDFUtils.getNumberOfPages(new ByteArrayInputStream(picked)));
		assertTrue(text(picked, 1).contains("gamma"));
		assertTrue(text(picked, 2).contains("alpha"));

		File file = tmp.newFile("doc.pdf");
		try (FileOutputStream fout = new FileOutputStream(file))
		{
			fout.write(all);
		}
		// Splitting writes one file per page next to the input, numbered after its name; doc2.pdf
		// must hold the second page, "beta".
		PDFUtils.splitIntoPages(file, null);
		File second = new File(tmp.getRoot(), "doc2.pdf");
		assertTrue(second.exists());
		assertTrue(text(java.nio.file.Files.readAllBytes(second.toPath()), 1).contains("beta"));
	}

	@Test
	public void stampOverlayAndRotate() throws Exception
	{
		byte[] ab = pdf("alpha", "beta");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The image is stamped only on page 2. Page 1 must have no XObject dictionary (the ternary
		// maps its absence to 0), while page 2's holds exactly one entry.
		PDFUtils.stamp(out, new ByteArrayInputStream(ab), ImageUtils.paintImage(Color.red, new Dimension(30, 30)), 2);
		PdfReader reader = new PdfReader(out.toByteArray());
		assertEquals(0, reader.getPageResources(1).getAsDict(com.itextpdf.text.pdf.PdfName.XOBJECT) == null ? 0 : 1);
		assertEquals(1, reader.getPageResources(2).getAsDict(com.itextpdf.text.pdf.PdfName.XOBJECT).size());
		reader.close();

		out = new ByteArrayOutputStream();
		// Overlaying puts the second document's page on top of the first's, so page 1 contains
		// both texts. The two-page case checks that page 2 pairs "front2" with "back2".
		PDFUtils.merge(out, new ByteArrayInputStream(pdf("front")), new ByteArrayInputStream(pdf("back")));
		String merged = text(out.toByteArray(), 1);
		assertTrue(merged, merged.contains("front") && merged.contains("back"));
		out = new ByteArrayOutputStream();
		PDFUtils.merge(out, new ByteArrayInputStream(pdf("front", "front2")), new ByteArrayInputStream(pdf("back", "back2")));
		merged = text(out.toByteArray(), 2);
		assertTrue(merged, merged.contains("front2") && merged.contains("back2"));

		out = new ByteArrayOutputStream();
		// The map sets page 2 to 90 degrees; page 1 is absent from it and must stay at 0.
		PDFUtils.rotatePages(new ByteArrayInputStream(ab), out, Collections.singletonMap(2, 90));
		reader = new PdfReader(out.toByteArray());
		assertEquals(0, reader.getPageRotation(1));
		assertEquals(90, reader.getPageRotation(2));
		reader.close();

		javax.swing.JPanel panel = new javax.swing.JPanel();
		panel.setSize(400, 120);
		// Rendering the panel must leave its 400 × 120 size as it was.
		PDFUtils.toPDF(panel, new ByteArrayOutputStream());
		assertEquals(new Dimension(400, 120), panel.getSize());
	}

	@Test
	public void printsThroughTheConfiguredCommand() throws Exception
	{
		java.io.File pdf = tmp.newFile("print.pdf");
		java.nio.file.Files.write(pdf.toPath(), pdf("to print"));
		java.io.File args = new java.io.File(tmp.getRoot(), "args.txt");
		// The script writes the arguments it receives into args.txt, so the test can see how
		// printPDF called it.
		java.io.File command = tmp.newFile("print.sh");
		java.nio.file.Files.write(command.toPath(), ("#!/bin/sh\necho \"$@\" > " + args + "\n").getBytes());
		command.setExecutable(true);
		// The old value is put back in the finally block, so the setting does not leak into other
		// tests.
		String old = com.lanrerel.Settings.getProperty("application.pdfPrintCommand");
		com.lanrerel.Settings.setProperty("application.pdfPrintCommand", command.getPath());
		try
		{
			assertEquals(0, PDFUtils.printPDF(pdf).waitFor());
		}
		finally
		{
			com.lanrerel.Settings.setProperty("application.pdfPrintCommand", old);
		}
		// The command must have received "/p /h" followed by the file's absolute path.
		assertEquals("/p /h " + pdf.getAbsolutePath(), new String(java.nio.file.Files.readAllBytes(args.toPath())).trim());
	}
}
