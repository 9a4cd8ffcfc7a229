package com.lanrerel.util;

import com.lanrerel.Settings;
import com.lanrerel.Warning;
import com.lanrerel.io.ExtensionFileFilter;
import com.lanrerel.io.MyFile;

import java.awt.Desktop;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.UnknownHostException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * Miscellaneous things which do not fit in any other category, or don't show up
 * often enough to justify a separate class. This includes:
 * <ul>
 * <li>static functions to convert format</li>
 * <li>access Internet</li>
 * <li>access console input</li>
 * <li>methods to create and fetch objects through reflection</li>
 * <li>clipboard functions</li>
 * <li>method to pause execution</li>
 * <li>synchronize access to instances of any class</li>
 * <li>access to environment-specific settings</li>
 * </ul>
 */
public final class Misc
{
	/**
	 * the constructor is private so the class cannot be instantiated
	 */
	private Misc()
	{
	}

	/* reflection */

	/**
	 * Iterates through all public fields of the given type S (including
	 * inherited ones) and returns the values of the static fields whose type
	 * is assignable to T.
	 * 
	 * @param declaringType
	 *            the type S which typically declares some constants which are
	 *            candidates to be retrieved by this method
	 * @param constantType
	 *            the type T which defines the types of the constants (i.e., the
	 *            type of the fields)
	 * @return a possibly empty array of constant instances of T.
	 */
	@SuppressWarnings("unchecked")
	public static <T> T[] getConstants(Class<?> declaringType,
			Class<T> constantType)
	{
		try
		{
			List<T> list = new ArrayList<T>();
			// getFields() returns only public members, inherited ones included, so the public
			// check below always holds.
			for (Field field : declaringType.getFields())
			{
				int mod = field.getModifiers();
				if (Modifier.isPublic(mod) && Modifier.isStatic(mod)
						&& constantType.isAssignableFrom(field.getType()))
				{
					// The null target works because only static fields reach this line.
					T obj = (T) field.get(null);
					list.add(obj);
				}
			}
			// Array.newInstance creates a real array of constantType, so callers can keep the
			// result as T[]; with no matching fields it has length zero.
			return list.toArray((T[]) Array.newInstance(constantType, list
					.size()));
		}
		catch (IllegalAccessException ex)
		{
			throw new RuntimeException(ex); // should never happen
		}
	}

	/**
	 * Returns a PatternExtractor which converts objects into constants of the
	 * given enum type. Instances of the type are returned as they are, numbers
	 * are used as ordinal index and any other object is looked up by the name
	 * given by its toString() representation.
	 * 
	 * @param type
	 *            the enum type of the extracted constants
	 * @return a PatternExtractor returning enum constants of the given type
	 */
	public static <T extends Enum<T>> PatternExtractor<Object, T> getEnumExtractor(
			final Class<T> type)
	{
		return new PatternExtractor<Object, T>() {

			public T extractPattern(Object obj)
			{
				if (obj == null)
					return null;
				// Objects already of the enum type pass through unchanged.
				if (type.isAssignableFrom(obj.getClass()))
					return type.cast(obj);
				// Numbers are truncated by intValue() and used as ordinal; an index outside the
				// constants, e.g. 3 for an enum with three constants, throws
				// ArrayIndexOutOfBoundsException.
				if (obj instanceof Number)
					return type.getEnumConstants()[((Number) obj).intValue()];
				// Any other object must have a toString() equal to a constant's name, otherwise
				// Enum.valueOf throws IllegalArgumentException.
				return type.cast(Enum.valueOf(type, obj.toString()));
			}
		};
	}

	/**
	 * Creates a task objects based on the given runnable.
	 * 
	 * @param r
	 *            the runnable to convert into a task
	 * @return a Task wrapper around the given runnable
	 * @see Misc#asRunnable(Task)
	 */
	public static Task<RuntimeException> asTask(final Runnable r)
	{
		return new Task<RuntimeException>() {

			public void runTask() throws RuntimeException
			{
				r.run();
			}
		};
	}

	/**
	 * Returns a runnable based on the given task. The runnable's run method is
	 * a wrapper around the task's runTask execute, wrapping all checked
	 * exceptions into a RuntimeException.
	 * 
	 * @param task
	 *            the task to convert into a runnable
	 * @return a Runnable wrapper around the given task
	 * @see Misc#asTask(Runnable)
	 */
	public static Runnable asRunnable(final Task<?> task)
	{
		return new Runnable() {

			public void run()
			{
				// Runs synchronously on the calling thread, so a checked exception reaches run()'s
				// caller wrapped in a RuntimeException.
				Misc.run(task, false);
			}
		};
	}

	/**
	 * Runs the given task. If flagged as asynchronous, the task is performed in
	 * a new thread. In either case, any non-runtime exception will be
	 * converted into a RuntimeException and thrown in the thread running the
	 * task.
	 * 
	 * @param task
	 *            the task to be run
	 * @param asynchronously
	 *            true if the task is to be run asynchronously, false otherwise
	 */
	public static void run(final Task<?> task, boolean asynchronously)
	{
		// A null task is ignored rather than failing.
		if (task == null)
			return;
		if (asynchronously)
		{
			// Here an exception surfaces in the new thread and goes to its uncaught-exception
			// handler, never to the caller; this method returns as soon as the thread is started.
			new Thread() {

				public void run()
				{
					try
					{
						task.runTask();
					}
					catch (RuntimeException ex)
					{
						throw ex;
					}
					catch (Exception ex)
					{
						throw new RuntimeException(ex);
					}
				}
			}.start();
		}
		else
		{
			try
			{
				task.runTask();
			}
			catch (RuntimeException ex)
			{
				// Runtime exceptions pass through unwrapped and only checked ones are wrapped, so
				// callers can still catch specific unchecked types.
				throw ex;
			}
			catch (Exception ex)
			{
				throw new RuntimeException(ex);
			}
		}
	}

	/**
	 * Turns a ValueRetriever into a ListRetriever. The created ListRetriever
	 * will contain the value retrieved from the ValueRetriever if not null
	 * returned by ValueRetriever.getRelevantValue(). If the value is null, the
	 * ListRetriever will contain no entries.
	 * 
	 * @param vr
	 *            the value retriever to retrieve the only value
	 * @param desc
	 *            the description of the value
	 * @return a ListRetriever whose list contains entries of 0 or 1 elements
	 */
	public static <T> ListRetriever<T> asListRetriever(
			final ValueRetriever<T> vr, final String desc)
	{
		return new ListRetriever<T>() {

			public List<T> getRelevantList() throws IOException
			{
				// A fresh list per call, so callers may modify it without affecting later calls.
				List<T> list = new ArrayList<T>();
				T value = vr.getRelevantValue();
				if (value != null)
					list.add(value);
				return list;
			}

			public String getRelevantListDescription()
			{
				return desc;
			}
		};
	}

	/**
	 * Returns an object of the same type as targetType if contained in obj.
	 * Recursively checks whether obj is an instance of targetType, or if obj is
	 * of type Wrapped whether it contains an object of the targetType. Returns
	 * null if not available.
	 * 
	 * @param <T>
	 *            the type parameter of the targetType
	 * @param obj
	 *            the object to be unwrapped
	 * @param targetType
	 *            the type of the object to be returned
	 * @return the first object of given type contained in the given obj, or
	 *         null if no such object can be found
	 */
	public static <T> T unwrap(Object obj, Class<T> targetType)
	{
		if (obj == null)
			return null;
		// Unwraps layer by layer until a match; an object that neither matches nor is Wrapped ends
		// the search with null.
		while (!targetType.isAssignableFrom(obj.getClass()))
			if (obj instanceof Wrapped)
				obj = ((Wrapped) obj).unwrap();
			else
				return null;
		return targetType.cast(obj);
	}

	/**
	 * Casts obj to type T without checking for type mismatch. Use only if you
	 * are sure about the target type and must omit generics.
	 * 
	 * @param <T>
	 *            the type to cast to
	 * @param t
	 *            the object to be cast to type T
	 * @return the object in the target type T
	 * @throws ClassCastException
	 *             if the cast fails
	 */
	@SuppressWarnings( { "unchecked" })
	@Warning("you'd better have a darn good reason to use this method")
	public static <T> T unsaveCast(Object t) throws ClassCastException
	{
		return (T) t;
	}

	/* console */

	private static BufferedReader consoleReader;

	/**
	 * Reads a line of text from the console (command prompt). Note that the
	 * method call blocks until a line was entered on the command line.
	 * 
	 * @return the text that was entered on the command line by the user or null
	 *         if an IO error occured
	 */
	public static String getConsoleInput()
	{
		String answer = null;
		if (consoleReader == null)
			consoleReader = new BufferedReader(new InputStreamReader(
				System.in));
		BufferedReader input = consoleReader;
		try
		{
			// readLine also returns null at the end of the input stream, so null means either an
			// I/O error or no more input.
			answer = input.readLine();
		}
		catch (IOException ignore)
		{
		}
		return answer;
	}

	/**
	 * Prints the given question to the console and polls for an answer right
	 * after.
	 * 
	 * @param question
	 *            the question to be asked
	 * @return the answer from the console as entered by the user
	 * @see System#out
	 */
	public static String getConsoleInput(String question)
	{
		// print rather than println, so the answer is typed on the same line as the question.
		System.out.print(question);
		return getConsoleInput();
	}

	/**
	 * Parses the given hexadecimal string and returns the same value as int,
	 * similar to the Integer.valueOf method. Everything up to and including a
	 * "#" and then up to and including an "x" is skipped, so the string may be
	 * prepended with "#" or "0x", but this is not required. Only lowercase
	 * hexadecimal digits are recognized, i.e., characters in the range
	 * 
	 * <pre>
	 * [0-9a-f]
	 * </pre>
	 * 
	 * @param text
	 *            the hexadecimal number to be parsed
	 * @return the parsed value of the hex string
	 * @see Integer#valueOf(String)
	 */
	static int parseHexString(String text)
	{
		String dgts = "0123456789abcdef";
		int result = 0;
		// Everything through the first '#' is dropped, then everything through the first 'x'; so
		// "#ff" gives 255 and "0x1a" gives 26.
		if (text.indexOf('#') >= 0)
			text = text.substring(text.indexOf('#') + 1);
		if (text.indexOf('x') >= 0)
			text = text.substring(text.indexOf('x') + 1);
		for (int i = 0; i < text.length(); i++)
		{
			int digit = dgts.indexOf(text.charAt(i));
			// Each digit is weighted by 16 to the power of its distance from the end; "1a" is 1*16
			// + 10*1 = 26.
			result += (int) Math.pow(16, text.length() - i - 1) * digit;
		}
		return result;
	}

	/* class loader */

	public static URLClassLoader loadFromClassPath(String path)
			throws IOException
	{
		return loadFromClassPath(new Monitor(), path);
	}

	public static URLClassLoader loadFromClassPath(Monitor mon, String path)
			throws IOException
	{
		List<File> list = new ArrayList<File>();
		// Split on the platform path separator; empty segments are skipped by StringTokenizer.
		StringTokenizer st = new StringTokenizer(path, File.pathSeparator);
		while (st.hasMoreTokens())
			list.add(new File(st.nextToken()));
		return loadClasses(mon, list.toArray(new File[list.size()]));
	}

	/**
	 * Loads all java classes contained in any of the given file system element.
	 * A file system element may be directory in which case it is scanned for all
	 * contained java class files (and all sub-directories). Alternatively, a
	 * file system element may be a jar file, in which case it is scanned for all
	 * java class files in it. A source file is not a valid file system element.
	 * 
	 * @param dirOrJar
	 *            a possibly empty array of directories (may contain java class
	 *            files) and jar archives (may contain java class files in it)
	 * @throws IOException
	 *             thrown if any of the given elements cannot be read, or if any
	 *             of class files fails to load
	 * @return a newly created class loader capable of loading any of the given
	 *         classes
	 */
	public static URLClassLoader loadClasses(File... dirOrJar)
			throws IOException
	{
		return loadClasses(new Monitor(), dirOrJar);
	}

	/**
	 * Loads all java classes contained in any of the given file system element.
	 * A file system element may be directory in which case it is scanned for all
	 * contained java class files (and all sub-directories). Alternatively, a
	 * file system element may be a jar file, in which case it is scanned for all
	 * java class files in it. A source file is not a valid file system element.
	 * 
	 * @param m
	 *            the monitor reporting the progress; loading is aborted if it
	 *            becomes disabled
	 * @param dirOrJar
	 *            a possibly empty array of directories (may contain java class
	 *            files) and jar archives (may contain java class files in it)
	 * @throws IOException
	 *             thrown if any of the given elements cannot be read, if any
	 *             of class files fails to load or if loading was aborted
	 * @return a newly created class loader capable of loading any of the given
	 *         classes
	 */
	public static URLClassLoader loadClasses(Monitor m, File... dirOrJar)
			throws IOException
	{
		// The maximum starts at one step per element and is raised while scanning, by the class
		// file count of each directory and by one per jar entry, so the total need not be known in
		// advance.
		m.setMin(0);
		m.setMax(dirOrJar.length);
		List<URL> urls = new ArrayList<URL>();
		// All URLs go into one loader before anything is loaded, so a class in one element can
		// resolve the classes it depends on in any other element.
		for (File file : dirOrJar)
			urls.add(new URL(makeURLString(file)));
		// Settings.getClassLoader() is the parent, so classes it can already see are delegated to
		// it first.
		URLClassLoader loader = new URLClassLoader(urls
				.toArray(new URL[urls.size()]), Settings.getClassLoader());
		for (File file : dirOrJar)
		{
			if (file.isDirectory())
			{
				ExtensionFileFilter filter = new ExtensionFileFilter("class");
				filter.setAcceptDirectories(false);
				MyFile files[] = new MyFile(file).listFilesInTree((FileFilter) filter);
				m.setMax(m.getMax() + files.length);
				for (MyFile cf : files)
				{
					String name = cf.getFileRelativeTo(file).getPath();
					// Drops the six characters of ".class"; a relative path "com/x/Foo.class"
					// becomes "com.x.Foo" after the separator replacement below.
					name = name.substring(0, name.length() - 6);
					name = name.replace(File.separatorChar, '.');
					name = name.replace(File.pathSeparatorChar, '.');
					m.setMessage(name);
					try
					{
						loader.loadClass(name);
					}
					catch (ClassNotFoundException ex)
					{
						IOException ioex = new IOException(
								"cannot load class: " + name);
						ioex.initCause(ex);
						throw ioex;
					}
					m.increment();
					m.runTask();
					// The monitor is checked after each class, so disabling it stops loading
					// within one class and surfaces as an IOException.
					if (m.disabled())
						throw new IOException("aborted by user");
				}
			}
			else
			{
				// Anything that is not a directory is opened as a jar; a plain file that is not a
				// jar archive fails here with an IOException.
				JarFile jar = new JarFile(file);
				try
				{
				Enumeration<JarEntry> e = jar.entries();
				while (e.hasMoreElements())
				{
					// Every entry raises the maximum, including the non-class entries skipped just
					// below.
					m.setMax(m.getMax() + 1);
					JarEntry entry = e.nextElement();
					String name = entry.getName();
					if (!name.endsWith(".class"))
						continue;
					name = name.substring(0, name.length() - 6);
					// Jar entry names always use '/', whatever the platform, so only that
					// separator is replaced.
					name = name.replace('/', '.');
					m.setMessage(name);
					try
					{
						loader.loadClass(name);
					}
					catch (ClassNotFoundException ex)
					{
						throw new IOException("cannot load class: " + name);
					}
					catch (NoClassDefFoundError err)
					{
						throw (err);
					}
					m.increment();
					m.runTask();
					if (m.disabled())
						throw new IOException("aborted by user");
				}
				}
				finally
				{
					jar.close();
				}
			}
			// One more step per element, matching the initial maximum of dirOrJar.length.
			m.increment();
			m.runTask();
			if (m.disabled())
				throw new IOException("aborted by monitor");
		}
		m.done();
		return loader;
	}

	/**
	 * Returns a URL string of the given file system file. This method is useful
	 * for loading a class file through a class loader. It transforms a file
	 * system file into a standardized URL string (replacing all backslashes
	 * with slashes and appending a slash to directories).
	 * 
	 * @param file
	 *            the file to create a corresponding URL string of
	 * @return a URL string representing the given file
	 * @throws IOException
	 *             thrown if the canonical path cannot be determined
	 */
	public static String makeURLString(File file) throws IOException
	{
		String s = "file:///" + file.getCanonicalPath().replace('\\', '/');
		// URLClassLoader reads a URL ending in '/' as a directory and any other URL as a jar, so
		// the trailing slash decides how the element is searched.
		if (file.isDirectory())
			s += '/';
		return s;
	}

	/**
	 * Returns a Filter which accepts exactly those objects that the given
	 * filter rejects.
	 * 
	 * @param filter
	 *            the filter to be reversed
	 * @param <T>
	 *            the type of the Filter object
	 * @return a Filter object which negates the given filter
	 */
	public static <T> Filter<T> reverseFilter(final Filter<T> filter)
	{
		return new Filter<T>() {

			public boolean accept(T t)
			{
				return !filter.accept(t);
			}
		};
	}

	public static <T> Comparator<T> getMethodComparator(final Class<T> objClass,
			String methodName) throws IllegalArgumentException
	{
		try
		{
			// Looks up a public method without parameters, inherited ones included; a missing
			// method becomes IllegalArgumentException.
			final Method method = objClass.getMethod(methodName);
			return getMethodComparator(method);
		}
		catch (SecurityException ex)
		{
			throw new RuntimeException(ex);
		}
		catch (NoSuchMethodException ex)
		{
			throw new IllegalArgumentException(ex);
		}
	}

	public static <T> Comparator<T> getMethodComparator(final Method method)
	{
		return new Comparator<T>() {

			Comparator<Object> uc = UniversalComparator.getDefaultInstance();

			public int compare(T o1, T o2)
			{
				try
				{
					// Compares the values the method returns on each object; reflective failures
					// are rethrown unchecked because Comparator.compare cannot declare checked
					// exceptions.
					return uc.compare(method.invoke(o1), method.invoke(o2));
				}
				catch (IllegalAccessException ex)
				{
					throw new RuntimeException(ex);
				}
				catch (InvocationTargetException ex)
				{
					throw new RuntimeException(ex);
				}
			}
		};
	}

	public static int compare(Object o1, Object o2)
	{
		return UniversalComparator.getDefaultInstance().compare(o1, o2);
	}

	/* network */

	/**
	 * Attempts to launch the given URL through an external process as specified
	 * by the setting named "application.startCommand" in the current Settings
	 * object. If this setting is not found, the method returns with an false.
	 * 
	 * @param url
	 *            the url to be opened by another process
	 * @return true if and only if the startCommand has been found and the
	 *         process could be successfully started
	 */
	@Deprecated
	public static boolean start(URL url)
	{
		String command = Settings.getProperty("application.startCommand");
		if (command == null)
			return false;
		List<String> list = new ArrayList<String>();
		// The setting is split on tabs only, so a program path or argument may contain spaces; the
		// URL is appended as the last argument.
		StringTokenizer st = new StringTokenizer(command, "\t");
		while (st.hasMoreTokens())
			list.add(st.nextToken());
		list.add(url.toExternalForm());
		try
		{
			ProcessBuilder pb = new ProcessBuilder(list);
			Process p = pb.start();
			// start() either returns a process or throws, so true means the process was launched,
			// not that it finished successfully.
			return p != null;
		}
		catch (IOException ex)
		{
			ex.printStackTrace();
			return false;
		}
	}

	/**
	 * Tries to open the given file in another application through the operating
	 * system. This method works on directories and single files.
	 * 
	 * @param file
	 *            the file to open in another application
	 * @throws IOException
	 *             if an error occurs
	 */
	public static void open(File file) throws IOException
	{
		// Directories go through start(String...) with "start " plus the path as one argument
		// after the configured command; nothing happens when no command is configured, and the
		// returned Process is not used.
		if (file.isDirectory())
			start("start " + file.toString());
		else
			Desktop.getDesktop().open(file);
	}

	/**
	 * Tries to open the given URL through the systems web browser.
	 * 
	 * @param url
	 *            the URL to be opened
	 * @throws IOException
	 *             if an error occurs
	 */
	public static void open(URL url) throws IOException
	{
		try
		{
			Desktop.getDesktop().browse(url.toURI());
		}
		catch (URISyntaxException ex)
		{
			throw new IOException(ex);
		}
	}

	/**
	 * Starts a new process using the application.startCommand setting from the
	 * current Settings object and using the given params as arguments to the
	 * started process. The newly started process runs in the same working
	 * directory.
	 * 
	 * @param params
	 *            the arguments given to the new process
	 * @return the started Process or null if no start command is configured
	 * @throws IOException
	 * @see Settings#getProperty(String)
	 * @see Misc#start(File, String...)
	 */
	public static Process start(String... params) throws IOException
	{
		return start(null, params);
	}

	/**
	 * Starts a new process using the application.startCommand setting from the
	 * current Settings object and using the given params as arguments to the
	 * started process. The newly started process runs in the given working
	 * directory, or in the current working directory if no such directory is
	 * provided (workingDir == null).
	 * 
	 * @param workingDir
	 *            the working directory from which the process shall be started,
	 *            or null if the current working directory shall be used
	 * @param params
	 *            the arguments given to the new process
	 * @return the started Process or null if no start command is configured
	 * @throws IOException
	 * @see Settings#getProperty(String)
	 */
	public static Process start(File workingDir, String... params)
			throws IOException
	{
		// Same tab-separated command as start(URL); the params follow it in the given order.
		String command = Settings.getProperty("application.startCommand");
		if (command == null)
			return null;
		List<String> list = new ArrayList<String>();
		StringTokenizer st = new StringTokenizer(command, "\t");
		while (st.hasMoreTokens())
			list.add(st.nextToken());
		for (String s : params)
			list.add(s);
		ProcessBuilder pb = new ProcessBuilder(list);
		// Without a working directory the child inherits the current one.
		if (workingDir != null)
			pb.directory(workingDir);
		return pb.start();
	}

	/* miscellaneous */

	/**
	 * Pauses the current thread for the given amount of milliseconds. If the
	 * thread is interrupted, the stack trace is printed and the method returns
	 * early.
	 * 
	 * @param millisec
	 *            the duration of pause in milliseconds
	 * @see Object#wait()
	 */
	public static void pause(long millisec)
	{
		try
		{
			// yield lets other ready threads run before the sleep starts.
			Thread.yield();
			Thread.sleep(millisec);
		}
		catch (InterruptedException e)
		{
			// The interrupt is reported and the rest of the pause is skipped.
			e.printStackTrace();
		}
	}

	/**
	 * Converts a resource bundle to a Properties object.
	 * 
	 * @param bundle
	 *            the resource bundle whose content will be put into the
	 *            properties object
	 * @return a properties object containing all name-value pairs found in the
	 *         resource bundle. Note that the content is just copied to a
	 *         Properties object
	 */
	public static Properties asProperties(ResourceBundle bundle)
	{
		Properties props = new Properties();
		Enumeration<String> e = bundle.getKeys();
		while (e.hasMoreElements())
		{
			String key = e.nextElement();
			// getObject copies non-string values as well; Properties.getProperty returns null for
			// those, so they are only reachable through get(). getKeys includes keys of parent
			// bundles.
			props.put(key, bundle.getObject(key));
		}
		return props;
	}

	/* cryptology */

	public static KeyPair generateKeyPair()
	{
		// 1024 is the key size in bits handed to the DSA generator.
		return generateKeyPair(1024);
	}

	public static KeyPair generateKeyPair(int keySize)
	{
		final String KEY_ALGORITHM = "DSA";
		try
		{
			return generateKeyPair(KEY_ALGORITHM, keySize);
		}
		catch (NoSuchAlgorithmException e)
		{
			// Every Java SE implementation must support DSA key pair generation, so the checked
			// exception is turned into an unchecked one.
			throw new RuntimeException(e);
		}
	}

	/**
	 * Generates a new key pair with the given algorithm and strength of the
	 * key.
	 * 
	 * @param algorithm
	 *            the algorithm used for generating the key pair of public and
	 *            private key
	 * @param keySize
	 *            the strength of the key
	 * @return a new key pair, containing a public and a private key
	 * @throws NoSuchAlgorithmException
	 */
	public static KeyPair generateKeyPair(String algorithm, int keySize)
			throws NoSuchAlgorithmException
	{
		KeyPairGenerator keyGen = KeyPairGenerator.getInstance(algorithm);
		keyGen.initialize(keySize);
		return keyGen.generateKeyPair();
	}

	/**
	 * Returns true if and only if an object equal to the given object exists in
	 * the given list of objects.
	 * 
	 * @param supposedObject
	 *            the object suspected to be in the list of supported objects
	 * @param listOfObjects
	 *            the array of objects to be tested for the existence of the
	 *            object supposedObject
	 * @return true if the object exists in the given list, false otherwise
	 * @see Misc#same(Object, Object)
	 */
	public static boolean isObjectIn(Object supposedObject,
			Object... listOfObjects)
	{
		// A null array contains nothing; a null element matches a null supposedObject through
		// same().
		if (listOfObjects == null)
			return false;
		for (Object o : listOfObjects)
			if (same(o, supposedObject))
				return true;
		return false;
	}

	/**
	 * Returns true if the two given objects are equal. If both objects are
	 * null, this method returns true. A ClassCastException thrown by the equals
	 * method is treated as inequality.
	 * 
	 * @param s1
	 *            the first object to compare
	 * @param s2
	 *            the second object to compare
	 * @return true if either both references are null or if the objects are
	 *         equal
	 */
	public static boolean same(Object s1, Object s2)
	{
		if (s1 == null)
			return s2 == null;
		else if (s2 == null)
			return false;
		try
		{
			// shortcut for identical references
			if (s1 == s2)
				return true;
			// Only s1's equals is called, so an asymmetric equals can give different results
			// depending on argument order.
			return s1.equals(s2);
		}
		catch (ClassCastException ex)
		{
			return false;
		}
	}

	/* clipboard */

	/**
	 * Clears the clipboard
	 */
	public static void clearClipboard()
	{
		// An empty selection with no owner replaces whatever the clipboard held.
		Toolkit.getDefaultToolkit().getSystemClipboard().setContents(
				new StringSelection(null), null);
	}

	/**
	 * Tries to extract a string from the clipboard. This method will not
	 * attempt to perform any conversion and hence does not parse the text
	 * content from the clipboard even if it represented in HTML format
	 * 
	 * @return the given clipboard content represented by a string, or null if
	 *         no string representation can be found on the clipboard
	 */
	public static String pasteStringFromClipboard()
	{
		return (String) pasteFromClipboard(DataFlavor.stringFlavor);
	}

	/**
	 * Returns one of the objects contained on this clipboard. The method tries
	 * to return the first object of the available dataflavors on this
	 * clipboard.
	 * 
	 * @return an object from the clipboard or null if the clipboard is empty
	 * @see Misc#pasteFromClipboard(DataFlavor)
	 */
	public static Object pasteFromClipboard()
	{
		Clipboard cb = Toolkit.getDefaultToolkit().getSystemClipboard();
		Transferable t = cb.getContents(Misc.class);
		if (t == null)
			return null;
		DataFlavor[] flavors = t.getTransferDataFlavors();
		if (flavors == null || flavors.length < 1)
			return null;

		// The first flavor that delivers data wins; flavors that fail are skipped.
		for (int i = 0; i < t.getTransferDataFlavors().length; i++)
		{
			DataFlavor flavor = t.getTransferDataFlavors()[i];
			try
			{
				return t.getTransferData(flavor);
			}
			catch (UnsupportedFlavorException ex)
			{
			}
			catch (IOException ex)
			{
				// ignore
			}
		}
		return null;
	}

	/**
	 * Returns an object contained on this clipboard if it exists and otherwise
	 * null. The method does not perform any attempts to convert content from
	 * the clipboard. An object must be contained on this clipboard with the
	 * given data flavor. A typical usage may look as follows:
	 * Misc.pasteFromClipboard(DataFlavor.stringFlavor)
	 * 
	 * @return an object from the clipboard or null if the clipboard does not
	 *         contain an object with the given data flavor
	 */
	public static Object pasteFromClipboard(DataFlavor flavor)
	{
		Clipboard cb = Toolkit.getDefaultToolkit().getSystemClipboard();
		Transferable t = cb.getContents(Misc.class);
		// Checking isDataFlavorSupported first avoids UnsupportedFlavorException in the common
		// case.
		if (t != null && t.isDataFlavorSupported(flavor))
		{
			try
			{
				return t.getTransferData(flavor);
			}
			catch (UnsupportedFlavorException ex)
			{
			}
			catch (IOException ex)
			{
				// ignore
			}
		}
		return null;
	}

	/**
	 * Copies the given object to this clipboard, wrapped in a
	 * DefaultTransferable.
	 * 
	 * @param obj
	 *            the object to be copied to the clipboard
	 */
	public static void copyToClipboard(Object obj)
	{
		copyToClipboard(new DefaultTransferable(obj));
	}

	/**
	 * Copies the given transferable to this clipboard. The given transferable
	 * may actually contain many representation in different formats. If the
	 * transferable is a ClipboardOwner, it is registered as owner.
	 * 
	 * @param tf
	 *            the transferable to be copied to this clipboard
	 */
	public static void copyToClipboard(Transferable tf)
	{
		Clipboard cb = Toolkit.getDefaultToolkit().getSystemClipboard();
		ClipboardOwner owner = null;
		// A transferable that is also a ClipboardOwner is notified when other content later
		// replaces it.
		if (tf instanceof ClipboardOwner)
			owner = (ClipboardOwner) tf;
		cb.setContents(tf, owner);
	}

	/* create objects */

	/**
	 * Creates a PatternExtractor which calls the given methodName from any input
	 * object.
	 * 
	 * @param methodName
	 *            the name of the method to be called
	 * @return a PatternExtractor which returns the result of calling the given
	 *         methodName on any input object
	 */
	public static PatternExtractor<Object, Object> getMethodExtractor(
			String methodName)
	{
		return getMethodExtractor(methodName, Object.class);
	}

	/**
	 * Creates a PatternExtractor which calls the given methodName from any input
	 * object.
	 * 
	 * @param methodName
	 *            the name of the method to be called
	 * @param returnType
	 *            the type expected as return type
	 * @return a PatternExtractor which returns the result of calling the given
	 *         methodName on any input object
	 * @throws ClassCastException
	 *             if the return type of the returned PatternExtractor's
	 *             extractPattern does not match the given return type
	 */
	public static <T> PatternExtractor<Object, T> getMethodExtractor(
			final String methodName, final Class<T> returnType)
	{
		return new PatternExtractor<Object, T>() {

			public T extractPattern(Object obj)
			{
				try
				{
					// The method is looked up anew for every object, so inputs of different
					// classes work if each has a matching method; checked reflection exceptions
					// are wrapped and a result of the wrong type throws ClassCastException from
					// cast.
					return returnType.cast(Misc.invoke(obj, methodName));
				}
				catch (RuntimeException ex)
				{
					throw ex;
				}
				catch (Exception ex)
				{
					throw new RuntimeException(ex);
				}
			}
		};

	}

	/* network */

	public static String getMacAddress() throws UnknownHostException,
			SocketException
	{
		byte[] bytes = null;
		Enumeration<NetworkInterface> e = NetworkInterface
				.getNetworkInterfaces();
		while (e.hasMoreElements())
		{
			NetworkInterface ni = e.nextElement();
			// Virtual sub-interfaces are skipped.
			if (ni.isVirtual())
				continue;
			bytes = ni.getHardwareAddress();
			// Stops at the first six-byte address; if none is found, bytes holds whatever the last
			// interface returned and macString turns it into null.
			if (bytes != null && bytes.length == 6)
				break;
		}
		return macString(bytes);
	}

	public static String getMacAddress(InetAddress adr)
			throws UnknownHostException, SocketException
	{
		NetworkInterface ni = NetworkInterface.getByInetAddress(adr);
		if (ni == null)
			return null;
		return macString(ni.getHardwareAddress());
	}

	public static String macString(byte... bytes)
	{
		// Only six-byte addresses are formatted; null or any other length yields null.
		if (bytes == null || bytes.length != 6)
			return null;
		StringBuilder sb = new StringBuilder(Strings.hexString(bytes));
		// Dashes are inserted from the end backwards so the positions still to be visited do not
		// shift; for a 12-character string they go in at 10, 8, 6, 4 and 2.
		for (int i = sb.length() - 2; i > 1; i -= 2)
			sb.insert(i, "-");
		return sb.toString();
	}

	/* create objects */

	/**
	 * Creates an object of type T with the given params. Tries to find the
	 * corresponding constructor. Exact matches must be provided with ambiguous
	 * arguments (e.g., Objects or Numbers). The number of parameters plus the
	 * parameter types serve as the signature of the method to find. The
	 * accessibility is disregarded.
	 * 
	 * @param type
	 *            the type of the new object
	 * @param params
	 *            the parameterst to be handed to the object constructor. Null
	 *            parameters are interpreted as null object
	 * @return a new instance of T with the given parameters
	 * @throws InstantiationException
	 * @throws IllegalAccessException
	 * @throws InvocationTargetException
	 *             if an exception occurs during the creation of the object
	 * @throws NoSuchMethodException
	 * @see Misc#create(boolean, Class, Object...)
	 */
	public static <T> T create(Class<T> type, Object... params)
			throws InstantiationException, IllegalAccessException,
			InvocationTargetException, NoSuchMethodException
	{
		return create(true, type, params);
	}

	/**
	 * Creates an object of type T with the given params. Tries to find the
	 * corresponding constructor. Exact matches must be provided with ambiguous
	 * arguments (e.g., Objects or Numbers). If the enforceAccessability flag is
	 * set to true, all declared constructors will be searched. Note that this
	 * can raise a SecurityException if the operation is performed under an
	 * active security manager.
	 * 
	 * @param enforceAccessability
	 *            if true all declared constructors are touched including
	 *            non-public ones and made accessible; otherwise only public
	 *            constructors are considered
	 * @param type
	 *            the type of the new object
	 * @param params
	 *            the parameterst to be handed to the object constructor. Null
	 *            parameters are interpreted as null object
	 * @return a new instance of T with the given parameters
	 * @throws InstantiationException
	 * @throws IllegalAccessException
	 * @throws InvocationTargetException
	 *             if an exception occurs during the creation of the object
	 * @throws NoSuchMethodException
	 */
	@Warning("takes the first available constructor, which may not "
			+ "be the best due to overloading if no exact "
			+ "match was found at first")
	public static <T> T create(boolean enforceAccessability, Class<T> type,
			Object... params) throws InstantiationException,
			IllegalAccessException, InvocationTargetException,
			NoSuchMethodException
	{
		if (params == null)
			params = new Object[]{}; // treat a null array as no arguments
		Class<?> paramTypes[] = new Class[params.length];
		for (int i = 0; i < params.length; i++)
			if (params[i] != null)
				paramTypes[i] = params[i].getClass();
		// Kept so that, if no constructor in the loop fits either, the caller sees the failure of
		// the exact lookup.
		NoSuchMethodException exception;
		try
		{
			Constructor<T> c = (enforceAccessability ? type
					.getDeclaredConstructor(paramTypes) : type
					.getConstructor(paramTypes));
			// Only the declared-constructor lookup can return non-public constructors, so access
			// is forced only in that mode.
			if (enforceAccessability && !c.isAccessible())
				c.setAccessible(true);
			return c.newInstance(params);
		}
		catch (NoSuchMethodException ex)
		{
			exception = ex;
		}
		// again, try to find constructor with special types (Integer vs. int)
		// this will search through all private, at least if permitted
		Constructor<?> constructors[] = (enforceAccessability ? type
				.getDeclaredConstructors() : type.getConstructors());
		constructorLoop:
		for (Constructor<?> c : constructors)
		{
			if (enforceAccessability && !c.isAccessible())
				c.setAccessible(true);
			Class<?> types[] = c.getParameterTypes();
			// The arity has to match; within it a null argument fits any parameter, a wrapper fits
			// its primitive, and anything else must be assignable to the declared type.
			if (types.length != params.length)
				continue;
			for (int i = 0; i < types.length; i++)
				if (params[i] == null)
					continue;
				else if (params[i].getClass().equals(Boolean.class)
						&& types[i].equals(boolean.class))
					continue;
				else if (params[i].getClass().equals(Integer.class)
						&& types[i].equals(int.class))
					continue;
				else if (params[i].getClass().equals(Double.class)
						&& types[i].equals(double.class))
					continue;
				else if (params[i].getClass().equals(Float.class)
						&& types[i].equals(float.class))
					continue;
				else if (params[i].getClass().equals(Long.class)
						&& types[i].equals(long.class))
					continue;
				else if (params[i].getClass().equals(Short.class)
						&& types[i].equals(short.class))
					continue;
				else if (params[i].getClass().equals(Byte.class)
						&& types[i].equals(byte.class))
					continue;
				else if (params[i].getClass().equals(Character.class)
						&& types[i].equals(char.class))
					continue;
				else if (types[i].isAssignableFrom(params[i].getClass()))
					continue;
				else
					continue constructorLoop;
			// The first constructor that fits wins; getConstructors and getDeclaredConstructors
			// return no particular order, so with several candidates the choice is not fixed.
			@SuppressWarnings("unchecked")
			T t = (T) c.newInstance(params);
			return t;
		}
		throw exception;
	}

	/**
	 * Invokes the given method methodName from any object with the given params.
	 * Performs the now standard algorithm in finding the corresponding method
	 * within the given obj type: All fullfilling methods matching methodName and
	 * the number of params are found. If no method can be found all fullfilling
	 * methods are considered matching methodName based on their paramater types.
	 * 
	 * This algorithm has many drawbacks but is easy to implement. These issues
	 * include that all methods (e.g. callbacks) with methodName are called no
	 * matter if they have the same argument types, or that ambiguous parameters
	 * such as null Objects may innocently cause the wrong method to be called.
	 * 
	 * @param obj
	 *            the object on which the method given by methodName is executed
	 *            with the provided parameter params
	 * @param methodName
	 *            the name of the method to be obtained from obj
	 * @param params
	 *            the parameter set given to the method
	 * @return the returned Object from the called method (null obj)
	 * @throws IllegalAccessException
	 * @throws InvocationTargetException
	 * @throws NoSuchMethodException
	 */
	public static Object invoke(Object obj, String methodName, Object... params)
			throws IllegalAccessException, InvocationTargetException,
			NoSuchMethodException
	{
		return invoke(obj, false, methodName, params);
	}

	/**
	 * Invokes the given method methodName from any object with the given params.
	 * Performs the now standard algorithm in finding the corresponding method
	 * within the given obj type: All fullfilling methods matching methodName and
	 * the number of params are found and exception thrown if no such method can
	 * be found. If a signature of methods are found, the corresponding method is
	 * called. Note that the parameter types specified in the method's signature
	 * must match exactly the type of the object, i.e., boolean types must be
	 * fullfilled by Boolean objects and no other objects

	 * This algorithm has many drawbacks but is easy to implement. These issues
	 * include that all methods (e.g. callbacks) with methodName are called no
	 * matter if they have the same argument types, or that ambiguous parameters
	 * such as null Objects may innocently cause the wrong method to be called. 
	 * 
	 * @param obj
	 *            the object on which the method given by methodName is executed
	 *            with the provided parameter params
	 * @param methodName
	 *            the name of the method to be obtained from obj
	 * @param enforceAccessibility
	 *            if true all methods are touched including normally private
	 *            methods. Setting flag to true will loop through all public
	 *            methods first and may cause a security exception if a
	 *            security manager is active
	 * @param params
	 *            the parameter set given to the method. Extra parameters or
	 *            parameters of an incompatible type will not solve into a
	 *            correct invocation, so any exception occuring from the
	 *            invocation will be thrown (even a possible security
	 *            exception)
	 * @return the returned Object from the called method (null obj)
	 * @throws IllegalAccessException
	 * @throws InvocationTargetException
	 * @throws NoSuchMethodException
	 */
	@Warning("takes the first available method, which may not "
			+ "be the best due to overloading if no exact "
			+ "match was found at first")
	public static Object invoke(Object obj, boolean enforceAccessibility,
			String methodName, Object... params) throws IllegalAccessException,
			InvocationTargetException, NoSuchMethodException
	{
		if (params == null)
			params = new Object[]{}; // treat a null array as no arguments
		Class<?> paramTypes[] = new Class[params.length];
		for (int i = 0; i < params.length; i++)
			if (params[i] != null)
				paramTypes[i] = params[i].getClass();
		// A Class argument means a static call on that class: the exact lookup below invokes with
		// a null target.
		Class<?> c = (obj instanceof Class ? (Class<?>) obj : obj.getClass());
		NoSuchMethodException exception;
		try
		{
			// getMethod finds public methods only, inherited ones included; non-public ones are
			// searched further below only when enforceAccessibility is set.
			Method m = c.getMethod(methodName, paramTypes);
			if (enforceAccessibility && !m.isAccessible())
				m.setAccessible(true);
			return m.invoke(obj instanceof Class ? null : obj, params);
		}
		catch (NoSuchMethodException ex)
		{
			exception = ex;
		}
		// again, try to find method with special types (Integer vs. int)
		for (Method m : c.getMethods())
			if (isCompatibleMethod(m, methodName, paramTypes, params))
				return m.invoke(obj, params);
		// Walks from the runtime class up through every superclass, skipping public methods that
		// the getMethods loop has already tried.
		if (enforceAccessibility)
			for (Class<?> type = obj.getClass(); type != null; type = type
					.getSuperclass())
			{
				for (Method m : type.getDeclaredMethods())
				{
					if (Modifier.isPublic(m.getModifiers()))
						continue; // the previous loop has covered them
					if (isCompatibleMethod(m, methodName, paramTypes, params))
					{
						m.setAccessible(true);
						return m.invoke(obj, params);
					}
				}
			}
		// Rethrows the failure of the exact lookup when neither fallback finds a compatible
		// method.
		throw exception;
	}

	/**
	 * Checks whether the given method m matches the given methodName and can be
	 * called with the given parameters. Note that the given method does not
	 * need to be public, since no attempts to invoke it are made.
	 * 
	 * @param m
	 *            the method to be evaluated
	 * @param methodName
	 *            the name of the method to search for
	 * @param paramTypes
	 *            the types of the method argument
	 * @param params
	 *            the actual parameters of the method call
	 * @return true if the given method is compatible by the name, params array
	 *         and its objects (null objects are considered compatible with any
	 *         parameter type)
	 */
	private static boolean isCompatibleMethod(Method m, String methodName,
			Class<?>[] paramTypes, Object[] params)
	{
		if (!m.getName().equals(methodName))
			return false;
		Class<?> types[] = m.getParameterTypes();
		if (types.length != params.length)
			return false;
		// A null argument fits any parameter type, primitives included; an exact wrapper class
		// fits its primitive; widening such as Integer to long is not recognised.
		for (int i = 0; i < types.length; i++)
			if (params[i] == null)
				continue;
			else if (params[i].getClass().equals(Integer.class)
					&& types[i].equals(int.class))
				continue;
			else if (params[i].getClass().equals(Double.class)
					&& types[i].equals(double.class))
				continue;
			else if (params[i].getClass().equals(Float.class)
					&& types[i].equals(float.class))
				continue;
			else if (params[i].getClass().equals(Long.class)
					&& types[i].equals(long.class))
				continue;
			else if (params[i].getClass().equals(Short.class)
					&& types[i].equals(short.class))
				continue;
			else if (params[i].getClass().equals(Byte.class)
					&& types[i].equals(byte.class))
				continue;
			else if (params[i].getClass().equals(Character.class)
					&& types[i].equals(char.class))
				continue;
			else if (params[i].getClass().equals(Boolean.class)
					&& types[i].equals(boolean.class))
				continue;
			else
				if (!types[i].isAssignableFrom(params[i].getClass()))
					return false;
		return true;
	}

	/**
	 * Invokes the main method in the given class with the given arguments.
	 * 
	 * @param cls
	 *            the class from which the main method will be called
	 * @param args
	 *            the parameters which will be handed to the called main method.
	 * @throws NoSuchMethodException
	 * @throws InvocationTargetException
	 * @throws IllegalAccessException
	 * @see Misc#getMainMethod(Class)
	 */
	public static void invokeMain(Class<?> cls, String... args)
			throws NoSuchMethodException, InvocationTargetException,
			IllegalAccessException
	{
		Method mainMethod = getMainMethod(cls);
		// The String array is wrapped in an Object array so it is passed as the single main
		// argument instead of being spread as varargs.
		mainMethod.invoke(null, new Object[]
		{args});
	}

	/**
	 * Returns the public main method of the given class.
	 * 
	 * @param cls
	 *            the class for which a main method shall be returned
	 * @return a corresponding main method for the given class
	 * @throws NoSuchMethodException
	 * @see Class#getMethod(String, Class[])
	 */
	public static Method getMainMethod(Class<?> cls)
			throws NoSuchMethodException
	{
		Class<?>[] argTypes = new Class[]
		{new String[]{}.getClass()};
		return cls.getMethod("main", argTypes);
	}

	/**
	 * Returns a map of all public methods of the given object mapped against
	 * their values
	 * 
	 * @param obj
	 *            the object whose methods are called. Only public non-static
	 *            methods without parameters returning a value are considered.
	 * @return a map of all such methods of the given object mapped against
	 *         their values of the type Name->Value
	 * @see Class#getMethods()
	 */
	public static HashMap<String, Object> getMethodValues(Object obj)
			throws IllegalAccessException, InvocationTargetException
	{
		HashMap<String, Object> map = new HashMap<String, Object>();
		// getMethods includes those inherited from Object, so getClass, hashCode and toString
		// appear in the map too; every matching method is actually invoked, with any side effects
		// it has.
		for (Method m : obj.getClass().getMethods())
			if (!Modifier.isStatic(m.getModifiers())
					&& m.getParameterTypes().length == 0
					&& !m.getReturnType().equals(Void.TYPE))
				map.put(m.getName(), m.invoke(obj));
		return map;
	}

	/**
	 * Changes the value of any field in the given obj. If the field is not
	 * declared in the object's class, public fields and then the declared
	 * fields of all superclasses are searched.
	 * 
	 * @param obj
	 *            the obj from which the field value shall be modified
	 * @param fieldName
	 *            the name of the field in the obj or any of its superclass
	 * @param value
	 *            the new value of the field
	 * @return the previous value of the field
	 * @throws SecurityException
	 * @throws NoSuchFieldException
	 * @throws IllegalArgumentException
	 * @throws IllegalAccessException
	 */
	public static Object setValue(Object obj, String fieldName, Object value)
			throws SecurityException, NoSuchFieldException,
			IllegalArgumentException, IllegalAccessException
	{
		try
		{
			// Search order: a declared field of the runtime class of any access, then a public
			// field anywhere in the hierarchy, then the declared fields of each superclass.
			Field field = obj.getClass().getDeclaredField(fieldName);
			field.setAccessible(true);
			Object old = field.get(obj);
			field.set(obj, value);
			return old;
		}
		catch (NoSuchFieldException ex)
		{
			try
			{
				// try again if a public field exists
				Field field = obj.getClass().getField(fieldName);
				Object old = field.get(obj);
				field.set(obj, value);
				return old;
			}
			catch (NoSuchFieldException exx)
			{
				// let's check all inherited elements
				Class<?> type = obj.getClass().getSuperclass();
				while (type != null)
				{
					try
					{
						Field field = type.getDeclaredField(fieldName);
						field.setAccessible(true);
						Object old = field.get(obj);
						field.set(obj, value);
						return old;
					}
					catch (NoSuchFieldException exxx)
					{
						type = type.getSuperclass();
					}
				}
				// If nothing matches, the exception from the public lookup is the one thrown.
				throw exx;
			}
		}
	}

	/**
	 * Returns the simple name of the given type, prepended with the
	 * cls.getDeclaringClass().getSimpleName() if the given type is a nested
	 * class. Otherwise the simple name is returned.
	 * 
	 * @param cls
	 *            the type for which the simple name is to be returned
	 * @return the simple name, prepended with the name of the declaring type, if
	 *         such exists
	 */
	public static String getSimpleTypeName(Class<?> cls)
	{
		String name = cls.getSimpleName();
		// Only one enclosing level is added: a class Deep nested in Inner nested in Outer yields
		// "Inner.Deep".
		if (cls.getDeclaringClass() != null)
			name = cls.getDeclaringClass().getSimpleName() + "." + name;
		return name;
	}

	/**
	 * Synchronizes access to any object instance by a synchronized object. The
	 * returned proxy implements the given interface and calls each method of
	 * the instance while holding the lock of the given semaphore.
	 * 
	 * @param instance
	 *            the object to be synchronized by the common semaphore
	 * @param type
	 *            the interface implemented by the returned proxy
	 * @param semaphore
	 *            the shared object used as lock for all method calls
	 * @return a proxy synchronizing all calls to the given instance
	 */
	@SuppressWarnings("unchecked")
	static public <I> I synchronizeAccess(final I instance, Class<I> type,
			final Object semaphore)
	{
		InvocationHandler handler = new InvocationHandler() {

			public Object invoke(Object proxy, Method method, Object[] args)
					throws Throwable
			{
				// Every call through the proxy, equals, hashCode and toString included, holds the
				// semaphore's monitor, so proxies sharing one semaphore never run their calls
				// concurrently.
				synchronized (semaphore)
				{
					return method.invoke(instance, args);
				}
			}
		};
		// The type must be an interface visible from its own class loader, otherwise
		// newProxyInstance throws IllegalArgumentException; the proxy exposes only that
		// interface's methods.
		return (I) Proxy.newProxyInstance(type.getClassLoader(),
				new Class[]                                                   { type}, handler);
	}

	/**
	 * Dynamically adds the given url to the system class loader.
	 * 
	 * @param url
	 *            a url representation of a file in a file system
	 * @throws Exception
	 *             if an error occurs
	 */
	public static void addToSystemClassLoader(URL url) throws Exception
	{
		// addURL is protected, hence the reflective access; the invoke only succeeds if the system
		// class loader is a URLClassLoader.
		Method method = URLClassLoader.class.getDeclaredMethod("addURL",
				URL.class);
		method.setAccessible(true);
		method.invoke(ClassLoader.getSystemClassLoader(), url);
	}
	
	/* barcodes */
	
	public static boolean checkEAN(String code) throws IllegalArgumentException
	{
		// The last character is taken as the check digit and the rest is checksummed; an empty
		// code throws StringIndexOutOfBoundsException from substring.
		int cs = calculateEANChecksum(code.substring(0, code.length()-1));
		// Compared as a suffix, since the check digit is always a single character from 0 to 9.
		return code.endsWith(String.valueOf(cs));
	}
	
	/**
	 * Calculates the check digit of an EAN barcode (Europäische Artikelnummer).
	 * Codes of odd length are padded with a leading zero.
	 * 
	 * @param code the code without the check-digit
	 * @return the check-digit for the given code
	 * @throws IllegalArgumentException if the code is not a proper EAN code
	 */
	public static int calculateEANChecksum(String code)
			throws IllegalArgumentException
	{
		int even = 0;
		int odd = 0;
		// The padding puts the last digit at an odd index, so it is summed into even and weighted
		// by 3, as EAN weights the digit next to the check digit.
		if(code.length()%2 != 0)
			code = "0"+code;
		try
		{
			for (int i=0;i<code.length();i++)
			{
				// Any non-digit character, a sign included, makes parseInt fail, which is reported
				// as IllegalArgumentException.
				int d = Integer.parseInt(code.substring(i, i+1));
				if(i%2 == 0)
					odd += d;
				else
					even += d;
			}
			// Example: "123" is padded to "0123"; odd = 0+2 = 2 and even = 1+3 = 4, so (10 -
			// (4*3+2) % 10) % 10 = 6. The outer modulo turns a result of 10 into 0.
			return (10-(even*3+odd) % 10) % 10;
		} catch (NumberFormatException ex)
		{
			IllegalArgumentException ie = new IllegalArgumentException("not a proper EAN code: "+code);
			ie.initCause(ex);
			throw ie;
		}
	}

	public static String getOption(String optionKey, String[] args)
	{
		for(int i=0;i<args.length;i++)
		{
			if(!args[i].startsWith(optionKey))
				continue;
			// With key "-f", "-f=out.txt" gives "out.txt"; "-f=" with nothing after it matches
			// neither branch and is skipped.
			if(args[i].length() > optionKey.length()+1 && args[i].charAt(optionKey.length()) == '=')
				return args[i].substring(optionKey.length()+1);
			// "-f" as the last argument has no value and is skipped; a longer argument such as
			// "-foo" only matches the key when followed by '='.
			if(args[i].length() == optionKey.length() && args.length > i+1)
				return args[i+1];
		}
		return null;
	}

	public static boolean isClassAvailable(String className)
	{
		try
		{
			// A class that is found but whose superclass or interfaces cannot be loaded raises
			// NoClassDefFoundError and also counts as unavailable.
			Class<?> c = Settings.getClassLoader().loadClass(className);
			return c != null;
		}
		catch (ClassNotFoundException ex)
		{
			return false;
		}
		catch (NoClassDefFoundError err)
		{
			return false;
		}
	}
}
