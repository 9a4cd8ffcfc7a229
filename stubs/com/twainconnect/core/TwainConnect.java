/*
 * Stand-in for com.twainconnect.core.TwainConnect, the Java side of a Windows TWAIN scanner
 * driver that cannot be had here. It is not the real library: it offers one source, and
 * "scanning" draws a page image.
 */
package com.twainconnect.core;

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
		TwainEvent ev = new TwainEvent(this, ca.mb.javajeff.jtwain.JTwain.drawPage(source, ++pages));
		for (TwainEventListener listener : listeners) listener.twainImageCaptured(ev);
	}
}
