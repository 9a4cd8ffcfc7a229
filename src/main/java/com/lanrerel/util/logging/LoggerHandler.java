/*
 * Bridges java.util.logging into this package. publish turns each loggable LogRecord into a
 * LogEntry and passes it to one LogWriter, which must first accept it. Levels are mapped by
 * threshold. flush and close reach the writer only when it implements Flushable or Closeable. A
 * LogException or IOException is passed to the Handler's ErrorManager instead of being thrown.
 */
package com.lanrerel.util.logging;

import java.io.Closeable;
import java.io.Flushable;
import java.io.IOException;
import java.util.logging.ErrorManager;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

/**
 * A java.util.logging Handler that hands the records on to a LogWriter, with the java.util.logging
 * levels mapped onto the levels of this package.
 */
public class LoggerHandler extends Handler
{
	private final LogWriter writer;

	public LoggerHandler(LogWriter writer)
	{
		this.writer = writer;
	}

	@Override
	public void publish(LogRecord record)
	{
		if(!isLoggable(record))
			return;
		String message = getFormatter() != null ? getFormatter().formatMessage(record) : record.getMessage();
		Object source = record.getSourceClassName() != null ? record.getSourceClassName() : record.getLoggerName();
		// With a Formatter set, formatMessage has already put the parameters into the message, so
		// they are not passed again; the stack is never recorded.
		LogEntry entry = new LogEntry(source, map(record.getLevel()), message, record.getThrown(),
			getFormatter() != null ? null : record.getParameters(), false);
		try
		{
			if(writer.accept(entry))
				writer.write(entry);
		}
		catch(LogException ex)
		{
			reportError(null, ex, ErrorManager.WRITE_FAILURE);
		}
	}

	/**
	 * Returns the highest listed level whose value does not exceed the record's. For example, 850
	 * lies between INFO (800) and WARNING (900) and becomes INFO; anything below FINER becomes
	 * FINEST.
	 */
	static Level map(java.util.logging.Level level)
	{
		int v = level.intValue();
		if(v >= java.util.logging.Level.SEVERE.intValue())
			return Level.SEVERE;
		if(v >= java.util.logging.Level.WARNING.intValue())
			return Level.WARNING;
		if(v >= java.util.logging.Level.INFO.intValue())
			return Level.INFO;
		if(v >= java.util.logging.Level.CONFIG.intValue())
			return Level.CONFIG;
		if(v >= java.util.logging.Level.FINE.intValue())
			return Level.FINE;
		if(v >= java.util.logging.Level.FINER.intValue())
			return Level.FINER;
		return Level.FINEST;
	}

	@Override
	public void flush()
	{
		if(writer instanceof Flushable)
			try
			{
				((Flushable)writer).flush();
			}
			catch(IOException ex)
			{
				reportError(null, ex, ErrorManager.FLUSH_FAILURE);
			}
	}

	@Override
	public void close()
	{
		if(writer instanceof Closeable)
			try
			{
				((Closeable)writer).close();
			}
			catch(IOException ex)
			{
				reportError(null, ex, ErrorManager.CLOSE_FAILURE);
			}
	}
}
