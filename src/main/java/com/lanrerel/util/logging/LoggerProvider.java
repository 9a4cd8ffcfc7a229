package com.lanrerel.util.logging;

/**
 * An object that logs to a Logger that others may add writers to.
 */
public interface LoggerProvider
{
	Logger getLogger();
}
