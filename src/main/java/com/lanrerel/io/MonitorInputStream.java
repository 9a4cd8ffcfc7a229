package com.lanrerel.io;

import com.lanrerel.util.Monitor;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;

/**
 * An input stream that reports the bytes read to a Monitor (its number goes up by the bytes read)
 * and stops with an InterruptedIOException once the monitor is disabled (cancelled).
 */
public class MonitorInputStream extends FilterInputStream
{
	private final Monitor monitor;
	private final int start;
	private long count;

	/**
	 * @param setRange true to set the monitor's range to 0 .. the bytes available now; false if the
	 *            caller has set it
	 */
	public MonitorInputStream(InputStream in, Monitor monitor, boolean setRange) throws IOException
	{
		super(in);
		this.monitor = monitor;
		if(setRange)
		{
			monitor.setMin(0);
			monitor.setMax(in.available());
			monitor.setNumber(0);
		}
		start = monitor.getNumber();
	}

	private void progress(long n) throws InterruptedIOException
	{
		if(monitor.disabled())
			throw new InterruptedIOException("cancelled after " + count + " bytes");
		if(n > 0)
		{
			count += n;
			monitor.setNumber((int)Math.min(Integer.MAX_VALUE, start + count));
		}
	}

	@Override
	public int read() throws IOException
	{
		progress(0);
		int b = super.read();
		if(b >= 0)
			progress(1);
		return b;
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException
	{
		progress(0);
		int n = super.read(b, off, len);
		progress(n);
		return n;
	}

	@Override
	public long skip(long n) throws IOException
	{
		long skipped = super.skip(n);
		progress(skipped);
		return skipped;
	}
}
