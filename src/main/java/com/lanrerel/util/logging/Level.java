package com.lanrerel.util.logging;

import java.io.Serializable;

/**
 * The kind and importance of a log entry. Subclasses add their own levels (with the importance of
 * a level here, or between them). Filters compare importances: FINE and lower are the detail
 * levels, DEFAULT and NORMAL the plain messages, WARNING and higher the problems.
 */
public class Level implements Serializable, Comparable<Level>
{
	private static final long serialVersionUID = -5346092341758316219L;

	public static final Level FINEST = new Level("FINEST", -300);
	public static final Level FINER = new Level("FINER", -200);
	public static final Level FINE = new Level("FINE", -100);
	public static final Level DEBUG = new Level("DEBUG", -50);
	public static final Level CONFIG = new Level("CONFIG", -20);
	public static final Level DEFAULT = new Level("DEFAULT", 0);
	public static final Level NORMAL = new Level("NORMAL", 0);
	public static final Level INFO = new Level("INFO", 100);
	public static final Level BEGIN = new Level("BEGIN", 100);
	public static final Level END = new Level("END", 100);
	public static final Level SUCCESS = new Level("SUCCESS", 100);
	public static final Level FAILURE = new Level("FAILURE", 200);
	public static final Level WARNING = new Level("WARNING", 200);
	public static final Level EXCEPTION = new Level("EXCEPTION", 300);
	public static final Level ALERT = new Level("ALERT", 400);
	public static final Level SEVERE = new Level("SEVERE", 500);

	private final String name;
	private final int importance;

	protected Level(String name, int importance)
	{
		this.name = name;
		this.importance = importance;
	}

	public int getImportance()
	{
		return importance;
	}

	public int compareTo(Level level)
	{
		return Integer.compare(importance, level.importance);
	}

	@Override
	public boolean equals(Object obj)
	{
		return obj instanceof Level && ((Level)obj).importance == importance && ((Level)obj).name.equals(name);
	}

	@Override
	public int hashCode()
	{
		return name.hashCode() + importance;
	}

	@Override
	public String toString()
	{
		return name;
	}
}
