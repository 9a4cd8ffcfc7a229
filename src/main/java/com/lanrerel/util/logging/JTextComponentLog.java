package com.lanrerel.util.logging;

import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;

/**
 * Appends the formatted entries to a text component, on the Swing thread. With a limit, the
 * oldest text is cut so that the component holds at most that many characters.
 */
public class JTextComponentLog extends AbstractLogWriter<String>
{
	private final JTextComponent component;
	private volatile int limit;

	/** logs into a new, not editable text area */
	public JTextComponentLog()
	{
		this(new JTextArea());
		component.setEditable(false);
	}

	public JTextComponentLog(JTextComponent component)
	{
		super(new StringLineFormatter().setLineBreak("\n"));
		this.component = component;
	}

	public JTextComponent getComponent()
	{
		return component;
	}

	/** @param limit the most characters kept, 0 for no limit */
	public void setLimit(int limit)
	{
		this.limit = limit;
	}

	/** removes all text */
	public void purge()
	{
		invoke(new Runnable()
		{
			public void run()
			{
				component.setText("");
			}
		});
	}

	@Override
	protected void writeLogPattern(final String pattern)
	{
		invoke(new Runnable()
		{
			public void run()
			{
				Document doc = component.getDocument();
				try
				{
					doc.insertString(doc.getLength(), pattern, null);
					int excess = limit > 0 ? doc.getLength() - limit : 0;
					if(excess > 0)
						doc.remove(0, excess);
				}
				catch(BadLocationException ex)
				{
					throw new IllegalStateException(ex);
				}
				component.setCaretPosition(doc.getLength());
			}
		});
	}

	private static void invoke(Runnable r)
	{
		if(SwingUtilities.isEventDispatchThread())
			r.run();
		else
			SwingUtilities.invokeLater(r);
	}
}
