package com.lanrerel.util.gui;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

/**
 * Selects the whole text of a text component when it gains the focus, so typing replaces it.
 */
public class SelectAllOnFocusGain extends FocusAdapter
{
	public static void apply(JTextComponent... comps)
	{
		SelectAllOnFocusGain l = new SelectAllOnFocusGain();
		for (JTextComponent c : comps)
			c.addFocusListener(l);
	}

	@Override
	public void focusGained(FocusEvent ev)
	{
		if (!(ev.getComponent() instanceof JTextComponent))
			return;
		final JTextComponent c = (JTextComponent) ev.getComponent();
		// Later, so a formatted field resetting its text on focus does not undo the selection.
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				c.selectAll();
			}
		});
	}
}
