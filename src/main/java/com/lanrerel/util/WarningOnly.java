package com.lanrerel.util;

/**
 * Marks an exception as a warning: it reports a condition the user should see, not a failure
 * of the program.
 */
public interface WarningOnly
{
}
