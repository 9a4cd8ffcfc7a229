/*
 * Splits a byte stream into parts by scanning it one byte at a time for a separator pattern while
 * collecting bytes in a buffer. On each complete match, the bytes before the separator, with
 * trailing CR and LF removed, go to the handler if they are not empty. After that, the header
 * lines that follow are read straight from the stream up to an empty line. Every byte read, header
 * bytes included, passes through copy, which counts it, increments the monitor and mirrors it to
 * the copy streams. run loops while the monitor is enabled and closes the stream when it ends.
 */
package com.lanrerel.image;

import com.lanrerel.util.Handler;
import com.lanrerel.util.Monitor;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Vector;

public class MJPEGReader implements Runnable,Closeable {

	private BufferedInputStream stream;
	private ByteArrayOutputStream buffer=new ByteArrayOutputStream(1024*1024);
	private final byte[] separatorPattern;
	private Handler<byte[],? extends IOException> handler;
	private final Monitor monitor=new Monitor();
	private final Vector<OutputStream> copyStreams=new Vector<OutputStream>();
	private long bytesRead=0;

	public MJPEGReader(final InputStream in,final byte[] separatorPattern) {
		this(in,separatorPattern,null);
	}
	
	public MJPEGReader(final InputStream in,final byte[] separatorPattern,Handler<byte[],? extends IOException> handler) {
		this.separatorPattern=separatorPattern;
		
		setHandler(handler);
		setStream(in);
	}

	public synchronized void setStream(final InputStream in) {
		// Wraps the stream only when it is not already buffered.
		stream=(in instanceof BufferedInputStream)?(BufferedInputStream)in:new BufferedInputStream(in);
	}
	
	public BufferedInputStream getStream() {
		return stream;
	}

	public synchronized void setStream(final BufferedInputStream stream) {
		this.stream=stream;
	}
	
	@Override
	public void close() throws IOException {
		stream.close();
	}
	
	public void setHandler(Handler<byte[],? extends IOException> handler) {
		this.handler=handler;
	}
	
	public Vector<OutputStream> getCopyStreams() {
		return copyStreams;
	}
	
	public byte[] getSeparatorPattern() {
		return separatorPattern;
	}
	
	public Monitor getMonitor() {
		return monitor;
	}
	
	@Override
	public synchronized void run() {
		try {
			// Number of leading separator bytes matched by the most recent bytes of the stream.
			int found=0;
			
			while(monitor.enabled()) {
				int n=stream.read();
				
				if(n<0) {
					return;
				}
				
				copy(n);
				
				if(n==separatorPattern[found]) {
					found++;
				}
				else {
					// On a mismatch the partial match is not simply reset, because the bytes
					// already matched may still begin a new match.
					found=fallback(found,n);
				}
				
				buffer.write(n);
				
				// A full match means the buffer now ends with the separator.
				if(found==separatorPattern.length) {
					extractBytes();
					found=0;
				}
			}
		}
		catch (IOException ex) {
			throw new RuntimeException(ex);
		}
		finally {
			// Runs whether the loop ended by end of stream, by the monitor being disabled or by an
			// exception.
			monitor.done();
			
			try {
				stream.close();
			}
			catch (IOException ignore) {
				ignore.printStackTrace();
			}
		}
	}
	
	public long getBytesRead() {
		return bytesRead;
	}
	
	public synchronized void resetBytesRead() {
		bytesRead=0;
	}
	
	/**
	 * A copy stream whose write throws is removed, and because iteration uses a snapshot array,
	 * the removal does not disturb the loop.
	 */
	protected void copy(final int streamByte) {
		
		bytesRead++;
		monitor.increment();
		
		if(copyStreams.isEmpty()) {
			return;
		}
		
		for(OutputStream out : copyStreams.toArray(new OutputStream[0])) {
			try {
				out.write(streamByte);
			}
			catch (IOException ex) {
				copyStreams.remove(out);
			}
		}
	}
	
	/**
	 * Finds the longest m where pattern[m-1] equals n and the first m-1 pattern bytes equal the
	 * last m-1 bytes already matched. For example, with pattern "ABAC", found 3 ("ABA") and n 'B',
	 * m=3 fails, while m=2 passes because pattern[0] equals pattern[2], so it returns 2 ("AB").
	 */
	private int fallback(final int found,final int n) {
		for(int m=found;m>0;m--) {
			if(n!=separatorPattern[m-1]) {
				continue;
			}
			
			int i=0;
			
			while(i<m-1 && separatorPattern[i]==separatorPattern[found-m+1+i]) {
				i++;
			}
			
			if(i==m-1) {
				return m;
			}
		}
		
		return 0;
	}
	
	private void extractBytes() throws IOException {
		final byte n="\n".getBytes()[0];
		final byte r="\r".getBytes()[0];
		// The buffer ends with the separator, so it is cut off by copying all but its last
		// separatorPattern.length bytes.
		byte[] bytes=new byte[buffer.size()-separatorPattern.length];
		System.arraycopy(buffer.toByteArray(),0,bytes,0,bytes.length);
		// Emptied so the next part starts fresh.
		buffer.reset();
		
		// strip line breaks at the end of the image content part
		int len=bytes.length;
		
		while(len>0 && (bytes[len-1]==n || bytes[len-1]==r)) {
			len--;
		}
		
		if(len!=bytes.length) {
			final byte[] tmp=new byte[len];
			System.arraycopy(bytes,0,tmp,0,len);
			bytes=tmp;
		}

		final Handler<byte[],? extends IOException> h=handler;

		if(bytes.length>0 && h!=null) {
			h.handle(this,bytes);
		}
		
		// read part header
		final ByteArrayOutputStream lineBuffer=new ByteArrayOutputStream(1024);
		final HashMap<String,String> header=new HashMap<String,String>();
		
		// Header lines are read without the buffer or separator matching. The loop ends at the
		// first empty line or at end of stream, and lines without a colon after the first
		// character are ignored.
		for(int b=stream.read();b>=0;b=stream.read()) {
			copy(b);
			
			if(b==n) {
				if(lineBuffer.size()==0) {
					break;
				}
				
				final String line=new String(lineBuffer.toByteArray());
				int i=line.indexOf(":");
				
				if(i>0) {
					final String key=line.substring(0,i).trim();
					final String v=line.substring(i+1).trim();
					header.put(key,v);
				}

				lineBuffer.reset();
			}
			else {
				// Carriage returns are dropped, so CRLF line endings give the same lines as LF.
				if(b==r) {
					continue;
				}
				
				lineBuffer.write(b);
			}
		}
	}
}
