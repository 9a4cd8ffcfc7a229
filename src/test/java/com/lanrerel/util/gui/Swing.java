package com.lanrerel.util.gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.File;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

import org.junit.Assume;

/**
 * Drives windows as a user would, from the test thread.
 */
final class Swing
{
	private Swing()
	{
	}

	static void assumeDisplay()
	{
		Assume.assumeFalse("needs a display (Xvfb)", GraphicsEnvironment.isHeadless());
	}

	static <T> T onEdt(Callable<T> c) throws Exception
	{
		AtomicReference<T> result = new AtomicReference<T>();
		AtomicReference<Exception> failure = new AtomicReference<Exception>();
		SwingUtilities.invokeAndWait(() -> {
			try
			{
				result.set(c.call());
			}
			catch (Exception ex)
			{
				failure.set(ex);
			}
		});
		if (failure.get() != null)
			throw failure.get();
		return result.get();
	}

	/** Clicks the button with the text, later on the event thread (it may open a modal dialog). */
	static void click(Container c, String text)
	{
		AbstractButton b = find(c, AbstractButton.class, text);
		if (b == null)
			throw new AssertionError("no button " + text);
		SwingUtilities.invokeLater(b::doClick);
	}

	/** The next showing dialog holding a component of the type. */
	static JDialog awaitDialog(Class<? extends Component> holding) throws InterruptedException
	{
		for (int i = 0; i < 100; i++)
		{
			for (Window w : Window.getWindows())
				if (w instanceof JDialog && w.isShowing() && find((JDialog) w, holding, null) != null)
					return (JDialog) w;
			Thread.sleep(100);
		}
		throw new AssertionError("no dialog with " + holding.getSimpleName());
	}

	static void awaitClosed(Window w) throws InterruptedException
	{
		for (int i = 0; i < 100 && w.isShowing(); i++)
			Thread.sleep(50);
	}

	static void chooseFile(File file) throws Exception
	{
		JDialog d = awaitDialog(JFileChooser.class);
		JFileChooser fc = find(d, JFileChooser.class, null);
		SwingUtilities.invokeAndWait(() -> {
			fc.setSelectedFile(file);
			fc.approveSelection();
		});
		awaitClosed(d);
	}

	/** The first component of the type (with the text, for buttons and labels, if given). */
	static <T extends Component> T find(Container c, Class<T> type, String text)
	{
		for (Component child : c.getComponents())
		{
			if (type.isInstance(child) && (text == null || text.equals(textOf(child))))
				return type.cast(child);
			if (child instanceof Container)
			{
				T t = find((Container) child, type, text);
				if (t != null)
					return t;
			}
		}
		return null;
	}

	private static String textOf(Component c)
	{
		if (c instanceof AbstractButton)
			return ((AbstractButton) c).getText();
		if (c instanceof javax.swing.JLabel)
			return ((javax.swing.JLabel) c).getText();
		return null;
	}
}
