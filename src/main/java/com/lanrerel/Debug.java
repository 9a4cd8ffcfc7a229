package com.lanrerel;

import com.lanrerel.util.logging.ConsoleLog;
import com.lanrerel.util.logging.Logger;

import java.awt.Component;
import java.awt.GraphicsEnvironment;
import java.lang.Thread.UncaughtExceptionHandler;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Debugging aids: a shared logger writing to the console, an exception handler that shows
 * uncaught exceptions in an error dialog, and quick message dialogs.
 */
public final class Debug
{
	public static final Logger logger = new Logger(new ConsoleLog());

	/**
	 * Logs an uncaught exception and shows it in an error dialog (on the console when there is no
	 * display).
	 */
	public static final UncaughtExceptionHandler dialogExceptionHandler = new UncaughtExceptionHandler()
	{
		public void uncaughtException(Thread t, final Throwable e)
		{
			logger.log(t, e);
			if(GraphicsEnvironment.isHeadless())
				return;
			Runnable show = new Runnable()
			{
				public void run()
				{
					JOptionPane.showMessageDialog(null, e.getClass().getName() + ": " + e.getMessage(),
						"Error", JOptionPane.ERROR_MESSAGE);
				}
			};
			if(SwingUtilities.isEventDispatchThread())
				show.run();
			else
				SwingUtilities.invokeLater(show);
		}
	};

	private Debug()
	{
	}

	/**
	 * @return the first throwable in the cause chain of t (t included) that is an instance of the
	 *         given class, or null
	 */
	public static <T extends Throwable> T find(Throwable t, Class<T> c)
	{
		for(Throwable e = t; e != null; e = e.getCause() == e ? null : e.getCause())
			if(c.isInstance(e))
				return c.cast(e);
		return null;
	}

	public static void show(Object message)
	{
		show(null, message);
	}

	/** shows the message in a dialog over the parent; prints it when there is no display */
	public static void show(Component parent, Object message)
	{
		if(GraphicsEnvironment.isHeadless())
			System.out.println(message);
		else
			JOptionPane.showMessageDialog(parent, message);
	}
}
