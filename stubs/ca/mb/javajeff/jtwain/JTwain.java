/*
 * Stand-in for ca.mb.javajeff.jtwain.JTwain, a Java binding to a Windows TWAIN scanner driver
 * that cannot be had here. It is not the real library: it keeps the source manager and data
 * source states with TWAIN's return and condition codes, offers one source, and "scanning"
 * draws a page image.
 */
package ca.mb.javajeff.jtwain;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.util.Date;

public final class JTwain
{
	private static final String SOURCE = "Stand-in Page Scanner";
	private static final int TWRC_SUCCESS = 0, TWRC_FAILURE = 1;
	private static final int TWCC_SUCCESS = 0, TWCC_NODS = 3, TWCC_SEQERROR = 11;
	private static boolean dsmOpen;
	private static String openSource;
	private static int rc, cc, pages;

	private JTwain()
	{
	}

	public static boolean init()
	{
		return true;
	}

	public static synchronized void openDSM() throws JTwainException
	{
		if (dsmOpen) fail(TWCC_SEQERROR, "source manager already open");
		dsmOpen = true;
		succeed();
	}

	public static synchronized void closeDSM() throws JTwainException
	{
		if (!dsmOpen || openSource != null) fail(TWCC_SEQERROR, "source manager not open or a source still open");
		dsmOpen = false;
		succeed();
	}

	public static synchronized String getDefaultDS() throws JTwainException
	{
		checkDSM();
		return SOURCE;
	}

	public static synchronized String getFirstDS() throws JTwainException
	{
		checkDSM();
		return SOURCE;
	}

	/**
	 * @return the next source's name, "" after the last one
	 */
	public static synchronized String getNextDS() throws JTwainException
	{
		checkDSM();
		return "";
	}

	public static synchronized void openDS(String name) throws JTwainException
	{
		checkDSM();
		if (openSource != null) fail(TWCC_SEQERROR, "a source is already open");
		if (!SOURCE.equals(name)) fail(TWCC_NODS, "no such source: " + name);
		openSource = name;
	}

	public static synchronized void closeDS() throws JTwainException
	{
		if (openSource == null) fail(TWCC_SEQERROR, "no source open");
		openSource = null;
		succeed();
	}

	/**
	 * "Scans" a page from the open source, or from the default source when none is open.
	 */
	public static synchronized Image[] acquire() throws JTwainException
	{
		String source = openSource == null ? SOURCE : openSource;
		succeed();
		return new Image[] { drawPage(source, ++pages) };
	}

	/**
	 * @return the return code of the last operation
	 */
	public static synchronized int getRC()
	{
		return rc;
	}

	/**
	 * @return the condition code of the last operation
	 */
	public static synchronized int getCC(int dest)
	{
		return cc;
	}

	private static void checkDSM() throws JTwainException
	{
		if (!dsmOpen) fail(TWCC_SEQERROR, "source manager not open");
		succeed();
	}

	private static void succeed()
	{
		rc = TWRC_SUCCESS;
		cc = TWCC_SUCCESS;
	}

	private static void fail(int conditionCode, String message) throws JTwainException
	{
		rc = TWRC_FAILURE;
		cc = conditionCode;
		throw new JTwainException(message);
	}

	/** draws the stand-in's scanned page; the TWAIN stand-in of com.twainconnect.core draws its pages here too */
	public static BufferedImage drawPage(String source, int number)
	{
		BufferedImage page = new BufferedImage(850, 1100, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = page.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, page.getWidth(), page.getHeight());
		g.setColor(Color.BLACK);
		g.drawRect(60, 60, page.getWidth() - 120, page.getHeight() - 120);
		g.setFont(new Font(Font.SERIF, Font.PLAIN, 28));
		g.drawString(source, 100, 140);
		g.drawString("page " + number, 100, 190);
		g.drawString(new Date().toString(), 100, 240);
		g.dispose();
		return page;
	}
}
