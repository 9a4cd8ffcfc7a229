package com.lanrerel.util.gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.File;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.Assume;

/**
 * Drives windows as a user would, from the test thread.
 */
public final class Swing
{
	private Swing()
	{
	}

	public static void assumeDisplay()
	{
		Assume.assumeFalse("needs a display (Xvfb)", GraphicsEnvironment.isHeadless());
	}

	public static <T> T onEdt(Callable<T> c) throws Exception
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

	/** Clicks the button with the text or tool tip, later on the event thread (it may open a modal dialog). */
	public static void click(Container c, String text)
	{
		AbstractButton b = find(c, AbstractButton.class, text);
		if (b == null)
			throw new AssertionError("no button " + text);
		SwingUtilities.invokeLater(b::doClick);
	}

	/** The next showing dialog holding a component of the type. */
	public static JDialog awaitDialog(Class<? extends Component> holding) throws InterruptedException
	{
		return await(d -> find(d, holding, null) != null, holding.getSimpleName());
	}

	/** The next showing dialog with the title. */
	public static JDialog awaitDialog(String title) throws InterruptedException
	{
		return await(d -> title.equals(d.getTitle()), title);
	}

	private static JDialog await(Predicate<JDialog> wanted, String what) throws InterruptedException
	{
		for (int i = 0; i < 200; i++)
		{
			for (Window w : Window.getWindows())
				if (w instanceof JDialog && w.isShowing() && wanted.test((JDialog) w))
					return (JDialog) w;
			Thread.sleep(100);
		}
		throw new AssertionError("no dialog " + what);
	}

	public static void awaitClosed(Window w) throws InterruptedException
	{
		for (int i = 0; i < 100 && w.isShowing(); i++)
			Thread.sleep(50);
	}

	/** Picks an answer in the next option pane: an option's text, or JOptionPane's Integer answer. */
	public static void answer(Object value) throws Exception
	{
		JDialog d = awaitDialog(JOptionPane.class);
		JOptionPane pane = find(d, JOptionPane.class, null);
		SwingUtilities.invokeAndWait(() -> pane.setValue(value));
		awaitClosed(d);
	}

	public static void chooseFile(File file) throws Exception
	{
		JDialog d = awaitDialog(JFileChooser.class);
		JFileChooser fc = find(d, JFileChooser.class, null);
		SwingUtilities.invokeAndWait(() -> {
			fc.setSelectedFile(file);
			fc.approveSelection();
		});
		awaitClosed(d);
	}

	/** The first component of the type (with the text or tool tip, for buttons and labels, if given). */
	public static <T extends Component> T find(Container c, Class<T> type, String text)
	{
		for (Component child : c.getComponents())
		{
			if (type.isInstance(child) && (text == null || text.equals(textOf(child))
				|| child instanceof JComponent && text.equals(((JComponent) child).getToolTipText())))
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

	public static void disposeAll() throws Exception
	{
		onEdt(() -> {
			for (Window w : Window.getWindows())
				w.dispose();
			return null;
		});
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
