package com.lanrerel.util.logging;

import com.lanrerel.util.Filter;
import com.lanrerel.util.Forgeable;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hands each log entry to its writers. An entry must pass the logger's filter (if set) and then
 * each writer's own acceptance. A writer that fails is reported to the exception handler, or to
 * standard error if there is none; the other writers still get the entry.
 */
public class Logger implements Forgeable<Logger>
{
	private final List<LogWriter> writers = new CopyOnWriteArrayList<LogWriter>();
	private volatile Filter<LogEntry> filter;
	private volatile boolean includeStack;
	private volatile LogExceptionHandler exceptionHandler;

	public Logger()
	{
	}

	public Logger(LogWriter... writers)
	{
		for(LogWriter writer : writers)
			addWriter(writer);
	}

	public void addWriter(LogWriter writer)
	{
		writers.add(writer);
	}

	public void removeWriter(LogWriter writer)
	{
		writers.remove(writer);
	}

	public void removeAllWriters()
	{
		writers.clear();
	}

	/** adds the writers of the other logger to this one */
	public void addWritersFromLogger(Logger logger)
	{
		writers.addAll(logger.writers);
	}

	/** takes over the writers, the filter, the stack setting and the exception handler of the other logger */
	public synchronized void setAllFrom(Logger logger)
	{
		if(logger == this)
			return;
		writers.clear();
		writers.addAll(logger.writers);
		filter = logger.filter;
		includeStack = logger.includeStack;
		exceptionHandler = logger.exceptionHandler;
	}

	/** @param filter the filter every entry must pass, null for all */
	public void setFilter(Filter<LogEntry> filter)
	{
		this.filter = filter;
	}

	/** @param includeStack whether entries record the stack of the logging call */
	public void setIncludeStack(boolean includeStack)
	{
		this.includeStack = includeStack;
	}

	public void setExceptionHandler(LogExceptionHandler exceptionHandler)
	{
		this.exceptionHandler = exceptionHandler;
	}

	public void log(String message)
	{
		log(null, Level.DEFAULT, (Throwable)null, message);
	}

	public void log(Throwable thrown)
	{
		log(null, Level.EXCEPTION, thrown, null);
	}

	public void log(Object source, Throwable thrown)
	{
		log(source, Level.EXCEPTION, thrown, null);
	}

	public void log(Object source, Level level, String message, Object... parameters)
	{
		log(source, level, null, message, parameters);
	}

	public void log(Object source, Level level, Throwable thrown, String message, Object... parameters)
	{
		LogEntry entry = new LogEntry(source, level, message, thrown, parameters, includeStack);
		Filter<LogEntry> f = filter;
		if(f != null && !f.accept(entry))
			return;
		for(LogWriter writer : writers)
		{
			try
			{
				if(writer.accept(entry))
					writer.write(entry);
			}
			catch(LogException ex)
			{
				handle(ex, writer);
			}
			catch(RuntimeException ex)
			{
				handle(new LogException(ex), writer);
			}
		}
	}

	private void handle(LogException ex, LogWriter writer)
	{
		LogExceptionHandler handler = exceptionHandler;
		if(handler != null)
			handler.handleLogException(this, ex, writer);
		else
		{
			System.err.println("log writer " + writer + " failed:");
			ex.printStackTrace();
		}
	}
}
