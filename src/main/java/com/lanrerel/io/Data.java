package com.lanrerel.io;

import com.lanrerel.util.Monitor;

import java.awt.datatransfer.DataFlavor;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Base64;

/**
 * Helpers for streams and byte data: copying, draining process output, Base64, digests,
 * serialization and salts.
 */
public final class Data
{
	/** an output stream that discards everything written to it */
	public static final OutputStream SINK = new OutputStream()
	{
		@Override
		public void write(int b)
		{
		}

		@Override
		public void write(byte[] b, int off, int len)
		{
		}
	};

	/** the flavor of a java.net.URL being transferred (drag and drop, clipboard) */
	public static final DataFlavor URL_FLAVOR = new DataFlavor("application/x-java-url; class=java.net.URL", "URL");

	private static final SecureRandom random = new SecureRandom();

	private Data()
	{
	}

	/** copies everything from in to out and closes both; @return the number of bytes copied */
	public static long transfer(InputStream in, OutputStream out) throws IOException
	{
		return transfer(in, out, true);
	}

	/**
	 * copies everything from in to out, counting on the monitor (if not null) and stopping with an
	 * InterruptedIOException when it is disabled; closes both streams
	 */
	public static long transfer(InputStream in, OutputStream out, Monitor monitor) throws IOException
	{
		return transfer(monitor == null ? in : new MonitorInputStream(in, monitor, false), out, true);
	}

	/**
	 * copies everything from in to out
	 * @param close whether both streams are closed afterwards (also when copying fails)
	 * @return the number of bytes copied
	 */
	public static long transfer(InputStream in, OutputStream out, boolean close) throws IOException
	{
		try
		{
			long count = in.transferTo(out);
			out.flush();
			return count;
		}
		finally
		{
			if(close)
			{
				try
				{
					in.close();
				}
				finally
				{
					out.close();
				}
			}
		}
	}

	/** copies everything from the reader to the writer and closes both */
	public static long transfer(Reader in, Writer out) throws IOException
	{
		try
		{
			long count = in.transferTo(out);
			out.flush();
			return count;
		}
		finally
		{
			try
			{
				in.close();
			}
			finally
			{
				out.close();
			}
		}
	}

	/**
	 * copies in to out on a new daemon thread, so a process's output pipe never fills up
	 * @param close whether both streams are closed at the end
	 * @return the started thread
	 */
	public static Thread drain(final InputStream in, final OutputStream out, final boolean close)
	{
		Thread t = new Thread("drain")
		{
			@Override
			public void run()
			{
				try
				{
					transfer(in, out, close);
				}
				catch(IOException ex)
				{
					// the stream was closed by the other side
				}
			}
		};
		t.setDaemon(true);
		t.start();
		return t;
	}

	/** discards the standard and error output of the process on background threads */
	public static void drainOutput(Process process)
	{
		drain(process.getInputStream(), SINK, true);
		drain(process.getErrorStream(), SINK, true);
	}

	/** reads the stream to its end and closes it */
	public static byte[] toByteArray(InputStream in) throws IOException
	{
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		transfer(in, bout);
		return bout.toByteArray();
	}

	public static String encodeBase64(byte[] data)
	{
		return Base64.getEncoder().encodeToString(data);
	}

	/** decodes Base64 text; line breaks in it are ignored */
	public static byte[] decodeBase64(String text)
	{
		return Base64.getMimeDecoder().decode(text);
	}

	/** @return the MD5 digest of the stream's content; the stream is closed */
	public static byte[] digestMD5(InputStream in) throws IOException
	{
		return digest("MD5", in);
	}

	/** @return the SHA-1 digest of the stream's content; the stream is closed */
	public static byte[] digestSHA1(InputStream in) throws IOException
	{
		return digest("SHA-1", in);
	}

	private static byte[] digest(String algorithm, InputStream in) throws IOException
	{
		MessageDigest md;
		try
		{
			md = MessageDigest.getInstance(algorithm);
		}
		catch(NoSuchAlgorithmException ex)
		{
			throw new IllegalStateException(ex);
		}
		transfer(new DigestInputStream(in, md), SINK);
		return md.digest();
	}

	public static byte[] serialize(Object object) throws IOException
	{
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(bout);
		out.writeObject(object);
		out.close();
		return bout.toByteArray();
	}

	public static Object deserialize(byte[] data) throws IOException, ClassNotFoundException
	{
		// no data (such as a missing entry's) is no object
		if(data == null)
			return null;
		ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data));
		try
		{
			return in.readObject();
		}
		finally
		{
			in.close();
		}
	}

	/** @return the given number of random bytes from a secure random generator */
	public static byte[] generateSalt(int length)
	{
		byte[] salt = new byte[length];
		random.nextBytes(salt);
		return salt;
	}

	/**
	 * @return how many characters both readers give alike from their start (up to the first
	 *         difference or the end of either); both readers are closed
	 */
	public static long countEqualChars(Reader r1, Reader r2) throws IOException
	{
		try
		{
			long count = 0;
			for(int c = r1.read(); c >= 0 && c == r2.read(); c = r1.read())
				count++;
			return count;
		}
		finally
		{
			r1.close();
			r2.close();
		}
	}
}
