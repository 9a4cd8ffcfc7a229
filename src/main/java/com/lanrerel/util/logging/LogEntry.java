package com.lanrerel.util.logging;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * One logged event: its source, level, message, optional exception and parameters, the time,
 * and (when the Logger includes stacks) the stack of the logging call.
 */
public class LogEntry
{
	private static final String LOGGING_PACKAGE = LogEntry.class.getPackage().getName() + ".";

	private final Object source;
	private final Level level;
	private final String message;
	private final Throwable thrown;
	private final Object[] parameters;
	private final long time = System.currentTimeMillis();
	private final StackTraceElement[] stack;

	public LogEntry(Object source, Level level, String message, Throwable thrown, Object[] parameters,
		boolean includeStack)
	{
		this.source = source;
		this.level = level == null ? Level.DEFAULT : level;
		this.message = message;
		this.thrown = thrown;
		this.parameters = parameters;
		this.stack = includeStack ? new Throwable().getStackTrace() : null;
	}

	public Object getSource()
	{
		return source;
	}

	/** @return the simple name of the source's class (the name of a Class or String source) */
	public String getSourceName()
	{
		if(source == null)
			return null;
		if(source instanceof String)
			return (String)source;
		Class<?> c = source instanceof Class ? (Class<?>)source : source.getClass();
		return c.getSimpleName().length() > 0 ? c.getSimpleName() : c.getName();
	}

	public Level getLevel()
	{
		return level;
	}

	/** @return the message; for an entry without one, the text of its exception (or null) */
	public String getMessage()
	{
		if(message == null && getThrown() != null)
			return getThrown().toString();
		return message;
	}

	/**
	 * @return the exception given as such or, failing that, the first one among the parameters
	 */
	public Throwable getThrown()
	{
		if(thrown != null)
			return thrown;
		if(parameters != null)
			for(Object p : parameters)
				if(p instanceof Throwable)
					return (Throwable)p;
		return null;
	}

	public Object[] getParameters()
	{
		return parameters;
	}

	public Date getDate()
	{
		return new Date(time);
	}

	/** @return the stack of the logging call without the logging frames, or null if not recorded */
	public StackTraceElement[] getStackTrace()
	{
		if(stack == null)
			return null;
		List<StackTraceElement> list = new ArrayList<StackTraceElement>();
		for(StackTraceElement e : stack)
			if(!list.isEmpty() || !e.getClassName().startsWith(LOGGING_PACKAGE))
				list.add(e);
		return list.toArray(new StackTraceElement[list.size()]);
	}

	/**
	 * @param includeLoggingFrames whether the frames inside the logging classes are included
	 * @return the stack of the logging call, one frame a line; empty if no stack was recorded
	 */
	public String getStackTraceAsString(boolean includeLoggingFrames)
	{
		StackTraceElement[] frames = includeLoggingFrames ? stack : getStackTrace();
		StringBuilder sb = new StringBuilder();
		if(frames != null)
			for(StackTraceElement e : frames)
			{
				if(sb.length() > 0)
					sb.append(System.lineSeparator());
				sb.append("\tat ").append(e);
			}
		return sb.toString();
	}

	@Override
	public String toString()
	{
		return new StringLineFormatter().setLineBreak("").formatLogEntry(this);
	}
}
