package com.lanrerel.util.logging;

import com.lanrerel.util.Filter;

/**
 * A writer that formats each accepted entry and writes the result. Entries the formatter turns
 * into null are not written.
 * @param <T> the type the formatter produces
 */
public abstract class AbstractLogWriter<T> implements LogWriter
{
	private LogEntryFormatter<T> formatter;
	private Filter<LogEntry> logFilter;

	protected AbstractLogWriter(LogEntryFormatter<T> formatter)
	{
		this.formatter = formatter;
	}

	protected abstract void writeLogPattern(T pattern) throws LogException;

	public boolean accept(LogEntry entry)
	{
		Filter<LogEntry> filter = logFilter;
		return filter == null || filter.accept(entry);
	}

	public void write(LogEntry entry) throws LogException
	{
		T pattern = formatter.formatLogEntry(entry);
		if(pattern != null)
			writeLogPattern(pattern);
	}

	public LogEntryFormatter<T> getLogFormatter()
	{
		return formatter;
	}

	public void setLogFormatter(LogEntryFormatter<T> formatter)
	{
		this.formatter = formatter;
	}

	/** @param logFilter the filter entries must pass, null for all */
	public void setLogFilter(Filter<LogEntry> logFilter)
	{
		this.logFilter = logFilter;
	}
}
