package com.lanrerel.net.mail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Answers the modal dialogs a program opens, as a user would, from the test thread.
 */
public final class DialogAnswerer
{
	private DialogAnswerer()
	{
	}

	/**
	 * Picks an answer in the next option pane: an option's text, or JOptionPane's Integer answer.
	 */
	public static void answer(final Object value) throws Exception
	{
		JDialog dialog = await();
		final JOptionPane pane = find(dialog, JOptionPane.class);
		SwingUtilities.invokeAndWait(() -> pane.setValue(value));
		awaitClosed(dialog);
	}

	/**
	 * Selects the file in the next file chooser and approves it.
	 */
	public static void chooseFile(final File file) throws Exception
	{
		JDialog dialog = await();
		final JFileChooser chooser = find(dialog, JFileChooser.class);
		SwingUtilities.invokeAndWait(() -> {
			chooser.setSelectedFile(file);
			chooser.approveSelection();
		});
		awaitClosed(dialog);
	}

	private static JDialog await() throws InterruptedException
	{
		for (int i = 0; i < 200; i++)
		{
			for (Window w : Window.getWindows())
			{
				if (w instanceof JDialog && w.isShowing()
					&& (find((JDialog) w, JOptionPane.class) != null || find((JDialog) w, JFileChooser.class) != null))
				{
					return (JDialog) w;
				}
			}
			Thread.sleep(100);
		}
		StringBuilder sb = new StringBuilder("no dialog appeared; windows:");
		for (Window w : Window.getWindows()) sb.append(" [" + w.getClass().getName() + " " + w.isShowing() + "]");
		throw new AssertionError(sb.toString());
	}

	private static void awaitClosed(JDialog dialog) throws InterruptedException
	{
		for (int i = 0; i < 100 && dialog.isShowing(); i++) Thread.sleep(50);
	}

	private static <T extends Component> T find(Container container, Class<T> type)
	{
		for (Component c : container.getComponents())
		{
			if (type.isInstance(c)) return type.cast(c);
			if (c instanceof Container)
			{
				T t = find((Container) c, type);
				if (t != null) return t;
			}
		}
		return null;
	}
}
