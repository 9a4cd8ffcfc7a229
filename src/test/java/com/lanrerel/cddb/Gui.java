package com.lanrerel.cddb;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.junit.Assume;

/**
 * Drives windows from the test thread as a user would (cddb and sound tests).
 */
public final class Gui
{
	private Gui () {}

	public static void assumeDisplay ()
	{
		Assume.assumeFalse("needs a display (Xvfb)", GraphicsEnvironment.isHeadless());
	}

	public static <T> T onEdt (Callable<T> c) throws Exception
	{
		AtomicReference<T> result=new AtomicReference<T>();
		AtomicReference<Exception> failure=new AtomicReference<Exception>();
		SwingUtilities.invokeAndWait(() -> {
			try {result.set(c.call());}
			catch (Exception e) {failure.set(e);}
		});
		if (failure.get()!=null) throw failure.get();
		return result.get();
	}

	/** The showing dialog with the title, waited for up to 10 seconds. */
	public static JDialog awaitDialog (String title) throws InterruptedException
	{
		for (int i=0; i<100; i++)
		{
			for (Window w : Window.getWindows())
			if (w instanceof JDialog && w.isShowing() && title.equals(((JDialog)w).getTitle()))
			return (JDialog)w;
			Thread.sleep(100);
		}
		throw new AssertionError("no dialog "+title);
	}

	public static void awaitClosed (Window w) throws InterruptedException
	{
		for (int i=0; i<100 && w.isShowing(); i++) Thread.sleep(50);
	}

	/** Clicks the button with the text later on the event thread (it may open a modal dialog). */
	public static void click (Container c, String text)
	{
		for (AbstractButton b : ComponentsOf.all(c, AbstractButton.class))
		if (text.equals(b.getText()) || text.equals(b.getToolTipText()))
		{
			SwingUtilities.invokeLater(b::doClick);
			return;
		}
		throw new AssertionError("no button "+text);
	}

	/** The first component of the type. */
	public static <T extends Component> T find (Container c, Class<T> type)
	{
		java.util.List<T> list=ComponentsOf.all(c, type);
		return list.isEmpty() ? null : list.get(0);
	}

	public static void disposeAll () throws Exception
	{
		onEdt(() -> {
			for (Window w : Window.getWindows()) w.dispose();
			return null;
		});
	}

	static final class ComponentsOf
	{
		static <T extends Component> java.util.List<T> all (Container c, Class<T> type)
		{
			java.util.List<T> list=new java.util.ArrayList<T>();
			for (Component child : c.getComponents())
			{
				if (type.isInstance(child)) list.add(type.cast(child));
				if (child instanceof Container) list.addAll(all((Container)child, type));
			}
			return list;
		}
	}
}
