package com.lanrerel.util.logging;

/**
 * Is told when a writer of a Logger fails.
 * @see Logger#setExceptionHandler(LogExceptionHandler)
 */
public interface LogExceptionHandler
{
	void handleLogException(Logger logger, LogException ex, LogWriter writer);
}
