/*
 * Stand-in for com.twainconnect.core.TwainConnect, the Java side of a Windows TWAIN scanner
 * driver that cannot be had here. It is not the real library: it offers one source, and
 * "scanning" draws a page image.
 */
package com.twainconnect.core;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class TwainConnect
{
	/**
	 * The one source of this stand-in.
	 */
	public static final String SOURCE = "Stand-in Page Scanner";
	private final List<TwainEventListener> listeners = new CopyOnWriteArrayList<TwainEventListener>();
	private int pages;

	public TwainConnect() throws TwainConnectException
	{
	}

	public void addTwainListener(TwainEventListener listener)
	{
		listeners.add(listener);
	}

	public boolean isTwainAvailble()
	{
		return true;
	}

	public String[] getAvailableSources() throws TwainConnectException
	{
		return new String[] { SOURCE };
	}

	/**
	 * "Scans" a page from the source and hands it to the listeners.
	 */
	public void acquire(String source) throws TwainConnectException
	{
		if (!SOURCE.equals(source)) throw new TwainConnectException("no such source: " + source);
		TwainEvent ev = new TwainEvent(this, drawPage(source, ++pages));
		for (TwainEventListener listener : listeners) listener.twainImageCaptured(ev);
	}

	private static BufferedImage drawPage(String source, int number)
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
