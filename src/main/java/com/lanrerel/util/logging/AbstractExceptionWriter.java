package com.lanrerel.util.logging;

/**
 * Writes the exceptions of the entries that have one, whether given as the thrown exception or
 * among the parameters.
 */
public abstract class AbstractExceptionWriter extends AbstractLogWriter<Throwable>
{
	protected AbstractExceptionWriter()
	{
		super(new LogEntryFormatter<Throwable>()
		{
			public Throwable formatLogEntry(LogEntry entry)
			{
				return entry.getThrown();
			}
		});
	}

	@Override
	public boolean accept(LogEntry entry)
	{
		return entry.getThrown() != null && super.accept(entry);
	}
}
