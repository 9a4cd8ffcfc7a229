/*
 * Exercises Logger end to end in four steps. Messages fan out to an appendable writer, an
 * exception writer and a log file, each filtering on its own. The logger's filter and exception
 * handler are tried next, with the handler taking a failing writer out. Then a JTextComponentLog
 * trims its area to a limit. Last, a java.util.logging logger is routed through LoggerHandler into
 * a writer.
 */
package com.lanrerel.util.logging;

import static org.junit.Assert.*;

import com.lanrerel.io.MyFile;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** A logger with its writers, filters and the java.util.logging bridge. */
public class LoggingTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void writersAndFilters() throws Exception
	{
		StringBuffer buffer = new StringBuffer();
		AppendableLogWriter appendable = new AppendableLogWriter(buffer, new StringLineFormatter().setLineBreak("\n"));
		// The appendable writer drops FINE, so "details" shows up only in the log file, which gets
		// no filter here.
		appendable.setLogFilter(LevelFilter.MORE_THAN_FINE_LEVEL_FILTER);
		final List<Throwable> thrown = new ArrayList<Throwable>();
		// Records each throwable handed to it instead of writing it.
		AbstractExceptionWriter exceptions = new AbstractExceptionWriter()
		{
			@Override
			protected void writeLogPattern(Throwable ex)
			{
				thrown.add(ex);
			}
		};
		File file = tmp.newFile("log.txt");
		LogFile logFile = new LogFile(file);
		Logger logger = new Logger(appendable, exceptions, logFile);

		logger.log(this, Level.FINE, "details");
		IOException problem = new IOException("disk full");
		// the exception comes among the parameters, not as the thrown one
		logger.log(this, Level.WARNING, "copy failed", "a.txt", problem);
		logger.log(new IllegalStateException("state"));
		// Closed before its content is read back, so everything logged has reached the file.
		logFile.close();

		String text = buffer.toString();
		assertFalse(text.contains("details"));
		assertTrue(text, text.contains("WARNING [LoggingTest]: copy failed (a.txt, java.io.IOException: disk full)\n"));
		assertTrue(text, text.contains("\tat com.lanrerel.util.logging.LoggingTest"));
		// Two throwables arrive: the IOException from the warning's parameters, first, then the
		// IllegalStateException.
		assertEquals(2, thrown.size());
		assertSame(problem, thrown.get(0));
		String logged = new MyFile(file).getContentAsString();
		assertTrue(logged.contains("details") && logged.contains("java.lang.IllegalStateException: state"));

		// filters of the logger, a failing writer reported to the handler
		logger.removeAllWriters();
		logger.setFilter(LevelFilter.NO_FINE_LEVEL_FILTER);
		final List<LogWriter> failed = new ArrayList<LogWriter>();
		logger.setExceptionHandler(new LogExceptionHandler()
		{
			public void handleLogException(Logger l, LogException ex, LogWriter writer)
			{
				// Removing the failing writer here means later messages never reach it.
				l.removeWriter(writer);
				failed.add(writer);
			}
		});
		LogWriter broken = new AppendableLogWriter(new java.io.Writer()
		{
			public void write(char[] c, int o, int l) throws IOException
			{
				throw new IOException("closed");
			}

			public void flush()
			{
			}

			public void close()
			{
			}
		}, new StringLineFormatter());
		logger.addWriter(broken);
		// FINER is below the logger's filter, so the broken writer is never called and nothing
		// fails.
		logger.log(this, Level.FINER, "filtered");
		assertTrue(failed.isEmpty());
		// This message passes the filter; the writer's IOException reaches the handler once.
		logger.log("plain");
		assertEquals(1, failed.size());
		// The broken writer was already removed, so the count stays at 1.
		logger.log("again");
		assertEquals(1, failed.size());

		// the Swing writer, cut to its limit
		JTextArea area = new JTextArea();
		JTextComponentLog textLog = new JTextComponentLog(area);
		// The area keeps only the last 30 characters, so the front of the older text is cut away.
		textLog.setLimit(30);
		Logger swing = new Logger(textLog);
		swing.log(this, Level.INFO, "first message");
		swing.log(this, Level.INFO, "second message");
		// An empty invokeAndWait returns only after the area updates queued before it have run.
		SwingUtilities.invokeAndWait(new Runnable()
		{
			public void run()
			{
			}
		});
		assertEquals(30, area.getText().length());
		assertTrue(area.getText().endsWith("second message\n"));

		// java.util.logging into a writer
		StringBuilder jul = new StringBuilder();
		java.util.logging.Logger julLogger = java.util.logging.Logger.getLogger("com.lanrerel.test");
		// Without parent handlers the record goes only to the handler added here.
		julLogger.setUseParentHandlers(false);
		LoggerHandler handler = new LoggerHandler(new AppendableLogWriter(jul, new StringLineFormatter()));
		julLogger.addHandler(handler);
		try
		{
			julLogger.warning("from jul");
		}
		finally
		{
			// Loggers from getLogger are shared by name, so the handler is removed even if logging
			// throws.
			julLogger.removeHandler(handler);
		}
		// The brackets hold the full name of the class that called warning.
		assertTrue(jul.toString(), jul.toString().contains("WARNING [" + LoggingTest.class.getName() + "]: from jul"));
	}
}
