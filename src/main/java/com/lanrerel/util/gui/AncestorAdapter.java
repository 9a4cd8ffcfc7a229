package com.lanrerel.util.gui;

import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;

/**
 * An AncestorListener doing nothing, to override only the calls of interest.
 */
public abstract class AncestorAdapter implements AncestorListener
{
	public void ancestorAdded(AncestorEvent event)
	{
	}

	public void ancestorRemoved(AncestorEvent event)
	{
	}

	public void ancestorMoved(AncestorEvent event)
	{
	}
}
