package com.lanrerel.util;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;

import javax.swing.JEditorPane;

/**
 * Prints the content of a JEditorPane (plain, HTML, RTF) over as many pages as it needs. The
 * pane is laid out at the page width, or, when scaling to the page width, at its own preferred
 * width and then scaled to fit.
 */
public class EditorPaneRenderer implements Printable
{
	private final JEditorPane pane;
	private boolean scaleToPageWidth = false;

	public EditorPaneRenderer(JEditorPane pane)
	{
		this.pane = pane;
	}

	public synchronized void setScaleToPageWidth(boolean flag)
	{
		scaleToPageWidth = flag;
	}

	public synchronized int print(Graphics g, PageFormat pf, int pageIndex) throws PrinterException
	{
		double pageWidth = pf.getImageableWidth();
		double pageHeight = pf.getImageableHeight();
		int width = scaleToPageWidth ? Math.max(1, pane.getPreferredSize().width) : (int) pageWidth;
		// lay out at the chosen width to learn the height the content needs
		pane.setSize(width, Short.MAX_VALUE);
		Dimension pref = pane.getPreferredSize();
		pane.setSize(width, pref.height);
		double scale = scaleToPageWidth ? pageWidth / width : 1d;
		int pages = (int) Math.ceil(pref.height * scale / pageHeight);
		if (pageIndex >= Math.max(1, pages))
			return NO_SUCH_PAGE;
		Graphics2D g2 = (Graphics2D) g;
		g2.translate(pf.getImageableX(), pf.getImageableY());
		g2.clipRect(0, 0, (int) Math.ceil(pageWidth), (int) Math.ceil(pageHeight));
		g2.translate(0, -pageIndex * pageHeight);
		g2.scale(scale, scale);
		pane.printAll(g2);
		return PAGE_EXISTS;
	}
}
