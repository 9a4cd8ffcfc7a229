package com.lanrerel.util.logging;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;

/**
 * Formats an entry as one line: time, level, source, message and parameters, ended by the line
 * break. An entry's exception (also one found among the parameters) follows with its stack trace.
 */
public class StringLineFormatter implements LogEntryFormatter<String>
{
	private String lineBreak = System.lineSeparator();
	private final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

	/** @return this formatter */
	public StringLineFormatter setLineBreak(String lineBreak)
	{
		this.lineBreak = lineBreak;
		return this;
	}

	public String formatLogEntry(LogEntry entry)
	{
		StringBuilder sb = new StringBuilder();
		synchronized(dateFormat)
		{
			sb.append(dateFormat.format(entry.getDate()));
		}
		sb.append(' ').append(entry.getLevel());
		if(entry.getSource() != null)
			sb.append(" [").append(entry.getSourceName()).append(']');
		sb.append(": ").append(entry.getMessage());
		Object[] parameters = entry.getParameters();
		if(parameters != null && parameters.length > 0)
		{
			sb.append(" (");
			for(int i = 0; i < parameters.length; i++)
				sb.append(i > 0 ? ", " : "").append(parameters[i]);
			sb.append(')');
		}
		sb.append(lineBreak);
		Throwable thrown = entry.getThrown();
		if(thrown != null)
		{
			StringWriter trace = new StringWriter();
			thrown.printStackTrace(new PrintWriter(trace));
			sb.append(trace.toString().replace(System.lineSeparator(), lineBreak.isEmpty() ? " " : lineBreak));
		}
		return sb.toString();
	}
}
