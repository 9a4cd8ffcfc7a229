package com.lanrerel.util.logging;

/**
 * Turns a log entry into what a writer writes (a line of text, an exception, ...).
 * @param <T> the type of the written form
 */
public interface LogEntryFormatter<T>
{
	/** @return the written form of the entry, or null if there is nothing to write */
	T formatLogEntry(LogEntry entry) throws LogException;
}
