package com.lanrerel.util;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.util.ArrayList;

/**
 * Prints plain text in one font and colour. Lines longer than the page are wrapped at spaces
 * (or cut where there is none) and the text runs over as many pages as it needs.
 */
public class TextPrinter implements Printable
{
	private final String text;
	private Font font = new Font(Font.MONOSPACED, Font.PLAIN, 10);
	private Color color = Color.black;

	public TextPrinter(String text)
	{
		this.text = text == null ? "" : text;
	}

	public TextPrinter(String text, Font font, Color color)
	{
		this(text);
		if (font != null)
			this.font = font;
		if (color != null)
			this.color = color;
	}

	public synchronized void setFont(Font font)
	{
		this.font = font;
	}

	public synchronized void setColor(Color color)
	{
		this.color = color;
	}

	/**
	 * Prints on the default printer without a dialog.
	 */
	public void startPrint() throws PrinterException
	{
		startPrint(PrinterJob.getPrinterJob(), false);
	}

	/**
	 * @param showDialog whether the user chooses printer and settings first; cancelling prints
	 *            nothing
	 */
	public void startPrint(PrinterJob job, boolean showDialog) throws PrinterException
	{
		job.setPrintable(this);
		if (!showDialog || job.printDialog())
			job.print();
	}

	/**
	 * @return the lines of the text, wrapped to width
	 */
	protected ArrayList<String> layout(FontMetrics fm, double width)
	{
		ArrayList<String> lines = new ArrayList<String>();
		for (String line : text.split("\r\n|\r|\n", -1))
		{
			line = line.replace("\t", "    ");
			while (fm.stringWidth(line) > width && line.length() > 1)
			{
				int end = line.length();
				while (end > 1 && fm.stringWidth(line.substring(0, end)) > width)
					end--;
				int space = line.lastIndexOf(' ', end);
				int cut = space > 0 ? space : end;
				lines.add(line.substring(0, cut));
				line = line.substring(space > 0 ? cut + 1 : cut);
			}
			lines.add(line);
		}
		return lines;
	}

	public synchronized int print(Graphics g, PageFormat pf, int pageIndex) throws PrinterException
	{
		FontMetrics fm = g.getFontMetrics(font);
		int lineHeight = fm.getHeight();
		int linesPerPage = Math.max(1, (int) (pf.getImageableHeight() / lineHeight));
		ArrayList<String> lines = layout(fm, pf.getImageableWidth());
		int first = pageIndex * linesPerPage;
		if (first >= lines.size())
			return NO_SUCH_PAGE;
		Graphics2D g2 = (Graphics2D) g;
		g2.translate(pf.getImageableX(), pf.getImageableY());
		g2.setFont(font);
		g2.setColor(color);
		int y = fm.getAscent();
		for (int i = first; i < Math.min(lines.size(), first + linesPerPage); i++)
		{
			g2.drawString(lines.get(i), 0, y);
			y += lineHeight;
		}
		return PAGE_EXISTS;
	}
}
