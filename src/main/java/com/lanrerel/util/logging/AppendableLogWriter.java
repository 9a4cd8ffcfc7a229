/*
 * Appends each formatted entry string to one Appendable, turning its IOException into a
 * LogException.
 */
package com.lanrerel.util.logging;

import java.io.IOException;

/**
 * Appends the formatted entries to an Appendable (a StringBuffer, a Writer, ...).
 */
public class AppendableLogWriter extends AbstractLogWriter<String>
{
	private final Appendable appendable;

	public AppendableLogWriter(Appendable appendable, LogEntryFormatter<String> formatter)
	{
		super(formatter);
		this.appendable = appendable;
	}

	@Override
	protected void writeLogPattern(String pattern) throws LogException
	{
		try
		{
			// Locks on the appendable, so entries appended by other threads that lock the same
			// object do not interleave.
			synchronized(appendable)
			{
				appendable.append(pattern);
			}
		}
		catch(IOException ex)
		{
			throw new LogException(ex);
		}
	}
}
