package com.lanrerel.util.logging;

import com.lanrerel.util.Filter;

/**
 * Accepts the entries whose level is at least as important as a minimum.
 */
public class LevelFilter implements Filter<LogEntry>
{
	/** leaves out FINE, FINER and FINEST entries */
	public static final LevelFilter NO_FINE_LEVEL_FILTER = new LevelFilter(Level.DEBUG);
	/** accepts only entries more important than FINE */
	public static final LevelFilter MORE_THAN_FINE_LEVEL_FILTER = new LevelFilter(Level.FINE.getImportance() + 1);

	private final int minimumImportance;

	public LevelFilter(Level minimum)
	{
		this(minimum.getImportance());
	}

	public LevelFilter(int minimumImportance)
	{
		this.minimumImportance = minimumImportance;
	}

	public boolean accept(LogEntry entry)
	{
		return entry.getLevel().getImportance() >= minimumImportance;
	}
}
