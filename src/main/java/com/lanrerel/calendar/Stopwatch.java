package com.lanrerel.calendar;

import com.lanrerel.util.FormatException;

/**
 * Measures elapsed time in milliseconds and writes times as text.
 */
public class Stopwatch
{
	private long start;
	private boolean started;

	/**
	 * Creates a stopwatch that starts timing now.
	 */
	public Stopwatch()
	{
		this(true);
	}

	/**
	 * @param start whether timing starts now; otherwise it starts with {@link #restart()}
	 */
	public Stopwatch(boolean start)
	{
		if (start)
			restart();
	}

	/**
	 * Starts timing again from now.
	 */
	public synchronized void restart()
	{
		start = System.currentTimeMillis();
		started = true;
	}

	/**
	 * @return milliseconds since the start, 0 if not started
	 */
	public synchronized long elapsed()
	{
		return started ? System.currentTimeMillis() - start : 0L;
	}

	public String elapsedAsString()
	{
		return timeAsString(elapsed());
	}

	@Override
	public String toString()
	{
		return elapsedAsString();
	}

	/**
	 * @return the time in a long form such as "1 d 2 h 3 min 4.005 s"; leading zero parts are
	 *         left out
	 */
	public static String timeAsString(long millis)
	{
		StringBuilder sb = new StringBuilder();
		if (millis < 0)
		{
			sb.append('-');
			millis = -millis;
		}
		long days = millis / 86400000L;
		long hours = millis / 3600000L % 24;
		long minutes = millis / 60000L % 60;
		long seconds = millis / 1000L % 60;
		long ms = millis % 1000;
		if (days > 0)
			sb.append(days).append(" d ");
		if (days > 0 || hours > 0)
			sb.append(hours).append(" h ");
		if (days > 0 || hours > 0 || minutes > 0)
			sb.append(minutes).append(" min ");
		sb.append(seconds).append('.').append(String.format("%03d", ms)).append(" s");
		return sb.toString();
	}

	/**
	 * @return the time as hours, minutes and seconds "h:mm:ss" (milliseconds are cut off)
	 * @see #parse(String)
	 */
	public static String timeAsStringShort(long millis)
	{
		String sign = millis < 0 ? "-" : "";
		long seconds = Math.abs(millis) / 1000L;
		return String.format("%s%d:%02d:%02d", sign, seconds / 3600, seconds / 60 % 60, seconds % 60);
	}

	/**
	 * Reads a time written by {@link #timeAsStringShort(long)}: "h:mm:ss" or "h:mm", optionally
	 * with a leading minus.
	 *
	 * @return the time in milliseconds
	 * @throws FormatException if the text is not of that form
	 */
	public static long parse(String text) throws FormatException
	{
		if (text == null)
			throw new FormatException("no time given");
		String s = text.trim();
		boolean negative = s.startsWith("-");
		if (negative)
			s = s.substring(1);
		String[] parts = s.split(":", -1);
		if (parts.length < 2 || parts.length > 3)
			throw new FormatException("not a time (h:mm:ss): " + text, text);
		long seconds = 0;
		try
		{
			for (int i = 0; i < parts.length; i++)
			{
				long n = Long.parseLong(parts[i]);
				if (n < 0 || (i > 0 && (n > 59 || parts[i].length() != 2)))
					throw new FormatException("not a time (h:mm:ss): " + text, text);
				seconds = seconds * 60 + n;
			}
		}
		catch (NumberFormatException ex)
		{
			throw new FormatException("not a time (h:mm:ss): " + text, ex);
		}
		if (parts.length == 2)
			seconds *= 60;
		long millis = seconds * 1000L;
		return negative ? -millis : millis;
	}
}
