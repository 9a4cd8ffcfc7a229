package com.lanrerel.util.logging;

import com.lanrerel.util.Filter;

/**
 * Writes the log entries it accepts. The Logger calls write only for entries accepted here.
 */
public interface LogWriter extends Filter<LogEntry>
{
	void write(LogEntry entry) throws LogException;
}
