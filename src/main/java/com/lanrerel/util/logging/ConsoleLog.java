package com.lanrerel.util.logging;

/**
 * Writes the entries as lines to the console (System.out), each starting with the log's name if
 * it has one.
 */
public class ConsoleLog extends AbstractLogWriter<String>
{
	private final String name;

	public ConsoleLog()
	{
		this(null);
	}

	public ConsoleLog(String name)
	{
		super(new StringLineFormatter());
		this.name = name;
	}

	@Override
	protected void writeLogPattern(String pattern)
	{
		System.out.print(name == null ? pattern : name + ": " + pattern);
		System.out.flush();
	}
}
