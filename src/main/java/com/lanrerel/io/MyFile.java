package com.lanrerel.io;

import com.lanrerel.util.logging.Level;
import com.lanrerel.util.logging.Logger;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StreamCorruptedException;
import java.io.Writer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Properties;

/**
 * A File with helpers for its content (text, bytes, properties, serialized objects), its
 * extension and, for a directory, its tree. Text is read and written in the platform charset
 * unless UTF-8 is named.
 */
public class MyFile extends File
{
	private static final long serialVersionUID = -2271385305471366337L;

	public MyFile(String pathname)
	{
		super(pathname);
	}

	public MyFile(File file)
	{
		super(file.getPath());
	}

	public MyFile(File parent, String child)
	{
		super(parent, child);
	}

	/** @return the directory for temporary files */
	public static MyFile getTempDir()
	{
		return new MyFile(System.getProperty("java.io.tmpdir"));
	}

	/** creates a new empty directory in the directory for temporary files */
	public static MyFile createTempDir(String prefix, String suffix) throws IOException
	{
		File file = File.createTempFile(prefix, suffix);
		if(!file.delete() || !file.mkdir())
			throw new IOException("cannot create temporary directory " + file);
		return new MyFile(file);
	}

	/** @return the name with every character that Windows does not allow in file names replaced by '_' */
	public static String stripToWindowsFilename(String name)
	{
		StringBuilder sb = new StringBuilder(name.length());
		for(char c : name.toCharArray())
			sb.append(c < 32 || "\\/:*?\"<>|".indexOf(c) >= 0 ? '_' : c);
		return sb.toString();
	}

	public byte[] getContentAsBytes() throws IOException
	{
		return Files.readAllBytes(toPath());
	}

	public String getContentAsString() throws IOException
	{
		return new String(getContentAsBytes(), Charset.defaultCharset());
	}

	/** writes the text in the platform charset, appending or replacing the content */
	public void writeText(String text, boolean append) throws IOException
	{
		write(text, Charset.defaultCharset(), append);
	}

	public void writeUTF8(String text, boolean append) throws IOException
	{
		write(text, StandardCharsets.UTF_8, append);
	}

	private void write(String text, Charset charset, boolean append) throws IOException
	{
		Writer writer = new OutputStreamWriter(new FileOutputStream(this, append), charset);
		try
		{
			writer.write(text);
		}
		finally
		{
			writer.close();
		}
	}

	/** empties the file, creating it if missing */
	public void clear() throws IOException
	{
		new FileOutputStream(this).close();
	}

	/** creates the file if missing, else sets its modification time to now */
	public void touch() throws IOException
	{
		if(!createNewFile())
			setLastModified(System.currentTimeMillis());
	}

	public Properties loadProperties() throws IOException
	{
		Properties properties = new Properties();
		InputStream in = new FileInputStream(this);
		try
		{
			properties.load(in);
		}
		finally
		{
			in.close();
		}
		return properties;
	}

	public void storeProperties(Properties properties, String comment) throws IOException
	{
		OutputStream out = new FileOutputStream(this);
		try
		{
			properties.store(out, comment);
		}
		finally
		{
			out.close();
		}
	}

	/**
	 * Serializes the object into the file. When appending, the object follows the file's content
	 * as an object stream of its own; {@link #objectEnumerator(boolean, Logger)} reads such files.
	 */
	public void writeObject(Object object, boolean append) throws IOException
	{
		ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(this, append));
		try
		{
			out.writeObject(object);
		}
		finally
		{
			out.close();
		}
	}

	/** @return the first object serialized in the file */
	public Object loadObject() throws IOException, ClassNotFoundException
	{
		ObjectInputStream in = new ObjectInputStream(new BufferedInputStream(new FileInputStream(this)));
		try
		{
			return in.readObject();
		}
		finally
		{
			in.close();
		}
	}

	/**
	 * @param skipUnreadable whether objects whose class is missing or changed are skipped (and
	 *            logged) instead of ending the enumeration
	 * @param logger where problems are logged, may be null
	 * @return the objects serialized in this file, in order
	 */
	public Enumeration<Object> objectEnumerator(boolean skipUnreadable, Logger logger) throws IOException
	{
		return objectEnumerator(new FileInputStream(this), skipUnreadable, logger);
	}

	/**
	 * Enumerates the objects of a stream that holds one object stream or several appended ones.
	 * The stream is closed at its end or at the first problem; a problem is logged (if a logger
	 * is given) and ends the enumeration, unless it is an unreadable object that may be skipped.
	 */
	public static Enumeration<Object> objectEnumerator(InputStream in, final boolean skipUnreadable,
		final Logger logger)
	{
		final BufferedInputStream bin = new BufferedInputStream(in);
		return new Enumeration<Object>()
		{
			private ObjectInputStream oin;
			private Object next;
			private boolean done;

			public boolean hasMoreElements()
			{
				while(next == null && !done)
				{
					try
					{
						bin.mark(2);
						int b1 = bin.read();
						int b2 = bin.read();
						bin.reset();
						if(b1 < 0)
						{
							close();
							return false;
						}
						// each appended object stream starts with its own header
						if(b1 == 0xAC && b2 == 0xED)
							oin = new ObjectInputStream(bin);
						else if(oin == null)
							throw new StreamCorruptedException("no object stream");
						next = oin.readObject();
					}
					catch(ClassNotFoundException | InvalidClassException ex)
					{
						problem(ex);
						if(!skipUnreadable)
							close();
					}
					catch(IOException ex)
					{
						problem(ex);
						close();
					}
				}
				return next != null;
			}

			public Object nextElement()
			{
				if(!hasMoreElements())
					throw new NoSuchElementException();
				Object o = next;
				next = null;
				return o;
			}

			private void problem(Exception ex)
			{
				if(logger != null)
					logger.log(MyFile.class, Level.WARNING, ex, "object not read");
			}

			private void close()
			{
				done = true;
				try
				{
					bin.close();
				}
				catch(IOException ex)
				{
					problem(ex);
				}
			}
		};
	}

	/**
	 * copies this file to the target, creating the target's missing directories
	 * @throws IOException also if the target exists
	 */
	public void copyTo(File target) throws IOException
	{
		File parent = target.getAbsoluteFile().getParentFile();
		if(parent != null)
			parent.mkdirs();
		Files.copy(toPath(), target.toPath());
	}

	/** @return the extension without the dot, "" if there is none */
	public String getFileExtension()
	{
		String name = getName();
		int dot = name.lastIndexOf('.');
		return dot < 0 ? "" : name.substring(dot + 1);
	}

	public String getNameWithoutExtension()
	{
		String name = getName();
		int dot = name.lastIndexOf('.');
		return dot < 0 ? name : name.substring(0, dot);
	}

	/** @return this file if it has the extension (ignoring case), else this file's path plus "." and the extension */
	public MyFile ensureExtension(String extension)
	{
		if(getFileExtension().equalsIgnoreCase(extension))
			return this;
		return new MyFile(getPath() + "." + extension);
	}

	/** @return the path of this file relative to the given directory (the absolute path if outside it) */
	public File getFileRelativeTo(File directory)
	{
		String base = directory.getAbsoluteFile().toPath().normalize().toString();
		String path = getAbsoluteFile().toPath().normalize().toString();
		String prefix = base.endsWith(separator) ? base : base + separator;
		if(path.startsWith(prefix))
			return new File(path.substring(prefix.length()));
		return new File(path);
	}

	/**
	 * @return the files (and directories) below this directory, at any depth, that the filter
	 *         accepts (all with a null filter); every directory is searched, accepted or not
	 */
	public MyFile[] listFilesInTree(FileFilter filter)
	{
		List<MyFile> list = new ArrayList<MyFile>();
		collect(this, filter, list);
		return list.toArray(new MyFile[list.size()]);
	}

	private static void collect(File dir, FileFilter filter, List<MyFile> list)
	{
		File[] files = dir.listFiles();
		if(files == null)
			return;
		for(File f : files)
		{
			if(filter == null || filter.accept(f))
				list.add(new MyFile(f));
			if(f.isDirectory())
				collect(f, filter, list);
		}
	}

	/**
	 * deletes everything below this directory
	 * @param includeThis whether this directory itself is deleted too
	 * @return true if everything was deleted
	 */
	public boolean removeTree(boolean includeThis)
	{
		boolean ok = true;
		File[] files = listFiles();
		if(files != null)
			for(File f : files)
				ok &= f.isDirectory() && !Files.isSymbolicLink(f.toPath()) ? new MyFile(f).removeTree(true) : f.delete();
		if(includeThis)
			ok &= delete();
		return ok;
	}
}
