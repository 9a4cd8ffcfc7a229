package com.lanrerel.util.logging;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

/**
 * Writes the formatted entries to a file in UTF-8, flushed after each entry. By default it
 * appends to the file and keeps it open until closed; a log file that is not kept open opens and
 * closes the file for each entry.
 */
public class LogFile extends AbstractLogWriter<String> implements Closeable
{
	private File file;
	private boolean keepOpen;
	private Writer writer;

	public LogFile(File file)
	{
		this(file, new StringLineFormatter(), true, true);
	}

	/**
	 * @param append false to empty the file first
	 * @param keepOpen false to open and close the file for every entry
	 */
	public LogFile(File file, LogEntryFormatter<String> formatter, boolean append, boolean keepOpen)
	{
		super(formatter);
		init(file, append, keepOpen);
	}

	private void init(File file, boolean append, boolean keepOpen)
	{
		this.file = file;
		this.keepOpen = keepOpen;
		if(!append)
			file.delete();
	}

	/** closes the current file and continues with the given one */
	public synchronized void reInitialize(File file, LogEntryFormatter<String> formatter, boolean append,
		boolean keepOpen) throws IOException
	{
		close();
		setLogFormatter(formatter);
		init(file, append, keepOpen);
	}

	@Override
	protected synchronized void writeLogPattern(String pattern) throws LogException
	{
		try
		{
			if(writer == null)
				writer = new OutputStreamWriter(new FileOutputStream(file, true), StandardCharsets.UTF_8);
			try
			{
				writer.write(pattern);
				writer.flush();
			}
			finally
			{
				if(!keepOpen)
					close();
			}
		}
		catch(IOException ex)
		{
			throw new LogException("cannot write log file " + file, ex);
		}
	}

	public synchronized void close() throws IOException
	{
		if(writer != null)
		{
			Writer w = writer;
			writer = null;
			w.close();
		}
	}
}
