package com.lanrerel.ooffice;

import com.lanrerel.Debug;
import com.lanrerel.ThirdParty;
import com.lanrerel.Todo;
import com.lanrerel.io.Data;
import com.lanrerel.util.Misc;
import com.lanrerel.util.Strings;
import com.lanrerel.util.Wrapped;
import com.sun.star.beans.Property;
import com.sun.star.beans.PropertyValue;
import com.sun.star.beans.PropertyVetoException;
import com.sun.star.beans.UnknownPropertyException;
import com.sun.star.beans.XPropertySet;
import com.sun.star.frame.XComponentLoader;
import com.sun.star.frame.XStorable;
import com.sun.star.lang.Locale;
import com.sun.star.lang.WrappedTargetException;
import com.sun.star.lang.XComponent;
import com.sun.star.lang.XTypeProvider;
import com.sun.star.uno.Type;
import com.sun.star.uno.UnoRuntime;
import com.sun.star.uri.ExternalUriReferenceTranslator;
import com.sun.star.util.CloseVetoException;
import com.sun.star.util.XCloseable;
import com.sun.star.util.XModifiable;
import com.sun.star.view.XPrintable;

import java.awt.Color;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Properties;

/**
 * Utility class for helper methods and flags.
 */
@ThirdParty("uses OpenOffice.org libraries")
public class OfficeUtils {

	private OfficeUtils() {
	}

	/*
	 * Frame search options and flags
	 */
	public static final int PARENT = 1;
	public static final int SELF = 2;
	public static final int CHILDREN = 4;
	public static final int CREATE = 8;
	public static final int SIBLINGS = 16;
	public static final int TASKS = 32;
	/**
	 * ALL is PARENT|SELF|CHILDREN|SIBLINGS (1+2+4+16 = 23). GLOBAL adds TASKS (23+32 = 55).
	 * Neither includes CREATE.
	 */
	public static final int ALL = 23;
	public static final int GLOBAL = 55;

	/**
	 * This enum contains the available target frames used to load documents.
	 */
	public static enum TargetFrame {
		/**
		 * The constant name is passed unchanged as the frame name through toString(), so the
		 * leading underscores must stay.
		 */
		_blank, _target, _default, _self, _parent, _top, _beamer
	}

	public static LinkedList<Class<?>> findQueryPath(Object source,
			Class<?> target) throws OfficeException {
		LinkedList<Class<?>> path = new LinkedList<>();
		return findQueryPath(source, target, path, new HashSet<Class<?>>());
	}

	/**
	 * Depth-first search over the interfaces each object reports. The excludes set is shared by
	 * the whole search, so each interface class is queried at most once. It returns null when the
	 * object has no XTypeProvider or no route reaches target.
	 */
	private static LinkedList<Class<?>> findQueryPath(final Object source,
			final Class<?> target, LinkedList<Class<?>> path,
			HashSet<Class<?>> excludes) {
		XTypeProvider provider = query(XTypeProvider.class, source);
		if (provider == null) {
			return null;
		}

		for (Type type : provider.getTypes()) {
			Class<?> c = type.getZClass();
			if (excludes.contains(c)) {
				continue;
			}

			if (c.equals(target)) {
				path.add(c);
				return path;
			}

			// Marked as visited before recursing, so cyclic interface graphs cannot recurse
			// forever.
			excludes.add(c);
			Object newObj = query(c, source);
			if (newObj != null) {
				path.add(c);
				LinkedList<Class<?>> list = findQueryPath(newObj, target, path,
						excludes);
				if (list != null) {
					return list;
				}
				path.pollLast();
			}
		}

		return null;
	}

	/**
	 * Returns xObj itself when it already implements c, with no UNO query. Otherwise it tries
	 * UnoRuntime and then unwraps Wrapped objects recursively. It returns null if nothing supports
	 * c. A null xObj throws NullPointerException.
	 */
	public synchronized static <T> T query(Class<T> c, Object xObj) {
		if (c.isAssignableFrom(xObj.getClass())) {
			return (T) xObj;
		}

		T t = UnoRuntime.queryInterface(c, xObj);
		if (t == null) {
			if (xObj instanceof Wrapped) {
				return query(c, ((Wrapped) xObj).unwrap());
			}
		}
		return t;
	}

	public synchronized static <T> T loadDocument(Class<T> type, File file,
			Map<?, ?> props, TargetFrame target, int searchFlag)
			throws OfficeException, IOException {
		// Resolved to an absolute path first, so relative files become file URLs based on the
		// current directory.
		URL url = new File(file.getAbsolutePath()).toURI().toURL();
		return loadDocument(type, url, props, target, searchFlag);
	}

	/**
	 * Makes a file url string from a file object. It returns an url string with
	 * a format that can be loaded using the OpenOffice converters. The url is
	 * prepended by the file:/// scheme and all path separator are converted to
	 * slashes.
	 * 
	 * @param file
	 *            the file to translate
	 * @return the canonical URL string of the given file object
	 */
	@Deprecated
	public static String makeURLString(File file) {
		try {
			return ("file:///" + file.getCanonicalPath()).replace('\\', '/');
		} catch (IOException ex) {
			throw new RuntimeException(ex);
		}
	}

	/**
	 * getDesktop() is called only for its side effect, before the context is used. The result is
	 * passed through the slash normalisation below.
	 */
	public static String translateUrlToUno(final String url)
			throws OfficeException {
		OfficeConnector.getDesktop();
		String u = ExternalUriReferenceTranslator
				.create(OfficeConnector.getContext()).translateToInternal(url);
		// normalize the number of slashes after the scheme and the drive letter
		u = u.replace("/////", "////");
		u = u.replace("////", "/////");
		u = u.replaceAll("(//)([a-zA-Z])(://)", "//$2:/");
		return u;
	}

	public static String translateUnoToUrl(String unoUrl)
			throws OfficeException {
		OfficeConnector.getDesktop();
		return ExternalUriReferenceTranslator.create(
				OfficeConnector.getContext()).translateToExternal(unoUrl);
	}

	/**
	 * Null maps to the JVM default locale, matching toLocale's null handling.
	 */
	public static Locale toOfficeLocale(java.util.Locale locale) {
		if (locale == null) {
			locale = java.util.Locale.getDefault();
		}
		return new Locale(locale.getLanguage(), locale.getCountry(),
				locale.getVariant());
	}

	public static java.util.Locale toLocale(Locale l) {
		if (l == null) {
			return java.util.Locale.getDefault();
		}
		return new java.util.Locale(l.Language, l.Country, l.Variant);
	}

	/**
	 * Loads (or imports) a document from URL and returns it as a document
	 * object. The method automatically handles the URL translation.
	 * 
	 * @param type
	 *            the interface type to return the document as
	 * @param url
	 *            the URL to load the document from
	 * @param props
	 *            the optional document properties
	 * @param target
	 *            the target frame name
	 * @param searchFlag
	 *            the search flag
	 * @return the loaded document object
	 * @throws java.io.IOException
	 *             if the url cannot be opened
	 */
	public synchronized static <T> T loadDocument(Class<T> type, URL url,
			Map<?, ?> props, TargetFrame target, int searchFlag)
			throws OfficeException, IOException, IllegalArgumentException {
		try {
			return loadDocument(type, translateUrlToUno(url.toExternalForm()), props, target,
					searchFlag);
		} catch (OfficeException ex) {
			if (Debug.find(ex, com.sun.star.lang.IllegalArgumentException.class) == null) {
				throw ex;
			}
			String msg = ex.getMessage() + " (" + url + ")";
			IllegalArgumentException ie = new IllegalArgumentException(msg);
			ie.initCause(ex);
			throw ie;
		}
	}

	/**
	 * Loads (or imports) a document from its input stream and returns it as a
	 * document object.
	 * 
	 * @param type
	 *            the interface type to return the document as
	 * @param in
	 *            the input stream to load the document from
	 * @param props
	 *            the optional document properties
	 * @param target
	 *            the target frame
	 * @param searchFlag
	 *            the search flag
	 * @return a new document object of the given type
	 * @throws java.io.IOException
	 *             if the document cannot be loaded
	 */
	public synchronized static <T> T loadDocument(Class<T> type, InputStream in,
			Map<?, ?> props, TargetFrame target, int searchFlag)
			throws OfficeException, IOException {
		// Copies props so the caller's map is never changed. The "InputStream" entry always
		// overrides a caller-supplied one.
		Map<Object, Object> map = new HashMap<Object, Object>();
		if (props != null) {
			map.putAll(props);
		}
		map.put("InputStream", new OOInputStream(in));
		return OfficeUtils.loadDocument(type, "private:stream", map, target,
				searchFlag);
	}

	/**
	 * Loads (or imports) a document from UNO URL and returns it as a document
	 * object. The URL is used as given, without translation.
	 * 
	 * @param type
	 *            the interface type to return the document as
	 * @param unoUrl
	 *            the URL to load the document from
	 * @param props
	 *            the optional document properties
	 * @param target
	 *            the target frame name
	 * @param searchFlag
	 *            the search flag
	 * @return the loaded document object
	 * @throws java.io.IOException
	 *             if the url cannot be opened
	 */
	@SuppressWarnings("unchecked")
	public synchronized static <T> T loadDocument(Class<T> type,
			String unoUrl, Map<?, ?> props, TargetFrame target, int searchFlag)
			throws OfficeException, IOException, IllegalArgumentException {
		// Office IllegalArgumentException and IOException are rethrown as their java counterparts
		// with the cause kept. The result is null if the loaded component does not support type.
		PropertyValue[] pv = makePropertyValues(props);
		XComponent component = null;
		try {
			component = getComponentLoader().loadComponentFromURL(unoUrl,
					target.toString(), searchFlag, pv);
		} catch (com.sun.star.lang.IllegalArgumentException ex) {
			throw new IllegalArgumentException(ex.getMessage() + " (" + unoUrl
					+ ")", ex);
		} catch (com.sun.star.io.IOException ex) {
			IOException ioex = new IOException(ex.getMessage());
			ioex.initCause(ex);
			throw ioex;
		}
		return query(type, component);
	}

	/**
	 * Returns the currently active component of the desktop.
	 * 
	 * @return the active component
	 */
	public synchronized static XComponent getActiveComponent()
			throws OfficeException {
		return OfficeConnector.getDesktop()
				.getCurrentComponent();
	}

	/**
	 * Returns the current component loader.
	 * 
	 * @return a component loader
	 */
	public synchronized static XComponentLoader getComponentLoader()
			throws OfficeException {
		return query(XComponentLoader.class,
				OfficeConnector.getDesktop());
	}

	/**
	 * Returns the location the given document is stored at.
	 * 
	 * @param document
	 *            the document
	 * @return the storage location of the document
	 */
	public static String getStoreLocation(XComponent document) {
		XStorable store = query(XStorable.class, document);
		return store.getLocation();
	}

	/**
	 * Stores a document at its current location.
	 * 
	 * @param document
	 *            the document to store
	 * @throws IOException
	 * @throws IllegalArgumentException
	 *             if the document has not been associated with a location
	 */
	public synchronized static void storeComponent(XComponent document)
			throws IOException, IllegalArgumentException {
		XStorable store = query(XStorable.class, document);
		if (!store.hasLocation()) {
			throw new IllegalArgumentException(
					"component has no storage location");
		}
		try {
			store.store();
		} catch (com.sun.star.io.IOException ex) {
			IOException ioex = new IOException(ex.getMessage());
			ioex.initCause(ex);
			throw ioex;
		}
	}

	/**
	 * The whole document is stored into an in-memory stream first. Only after storeToURL succeeds
	 * are the bytes copied to out, so a failed store writes nothing to out.
	 */
	public synchronized static void storeComponent(XComponent document,
			OutputStream out, Map<?, ?> props) throws IOException,
			OfficeException {
		Map<Object, Object> map = new HashMap<Object, Object>();
		if (props != null) {
			map.putAll(props);
		}
		OOOutputStream stream = new OOOutputStream();
		// Added after the caller's entries, so it replaces any "OutputStream" the caller passed.
		map.put("OutputStream", stream);
		PropertyValue[] pv = makePropertyValues(map);
		try {
			XStorable store = query(XStorable.class, document);
			store.storeToURL("private:stream", pv);
			Data.transfer(new ByteArrayInputStream(stream.toByteArray()), out);
		} catch (com.sun.star.io.IOException ex) {
			IOException ioex = new IOException(ex.getMessage());
			ioex.initCause(ex);
			throw ioex;
		}
	}

	/**
	 * Stores a document at the given URL.
	 * 
	 * @param document
	 *            the document to store
	 * @param url
	 *            the URL used to store the document
	 * @param props
	 *            the optional document properties
	 * @param representNewLocation
	 *            if {@code true} then the new location is the new document
	 *            location, if {@code false} the store operation is the same /
	 *            another {@code save to} operation
	 */
	public synchronized static void storeComponent(XComponent document,
			URL url, Map<?, ?> props, boolean representNewLocation)
			throws IOException, OfficeException {
		XStorable store = query(XStorable.class, document);
		PropertyValue[] pv = makePropertyValues(props);
		try {
			String uu = translateUrlToUno(url.toExternalForm());
			// storeAsURL makes url the document's location from then on. storeToURL writes a copy
			// and leaves the location unchanged.
			if (representNewLocation) {
				store.storeAsURL(uu, pv);
			} else {
				store.storeToURL(uu, pv);
			}
		} catch (com.sun.star.io.IOException ex) {
			IOException ioex = new IOException(ex.getMessage() + " (" + url
					+ ")");
			ioex.initCause(ex);
			throw ioex;
		}
	}

	public synchronized static void printComponent(XComponent document,
			String printerName, Map<?, ?> props)
			throws IllegalArgumentException {
		printComponent(document, printerName, null, props);
	}

	/**
	 * Prints a given document using either the given printer or the default
	 * printer.
	 * 
	 * @param document
	 *            the document to print
	 * @param printerName
	 *            the printer to use for printing or {@code null} for the
	 *            default printer
	 * @param trayName
	 *            the paper tray name to print from or {@code null} if the
	 *            default tray should be used
	 * @param props
	 *            the print job properties
	 */
	public synchronized static void printComponent(XComponent document,
			String printerName, String trayName, Map<?, ?> props)
			throws IllegalArgumentException {
		Properties pp = new Properties();
		// Both null and empty printer names leave "Name" unset, which selects the default printer.
		// A tray name is set whenever it is non-null, even if empty.
		if (!Strings.isEmpty(printerName)) {
			pp.setProperty("Name", printerName);
		}
		if (trayName != null) {
			pp.setProperty("PrinterPaperTray", trayName);
		}
		printComponent(document, pp, props);
	}

	/**
	 * Prints a given document using either the given printer or the default
	 * printer.
	 * 
	 * @param document
	 *            the document to print
	 * @param printerProperties
	 *            the printer properties to use or {@code null} for the default
	 *            printer
	 * @param jobProperties
	 *            the print job properties
	 */
	public synchronized static void printComponent(XComponent document,
			Map<?, ?> printerProperties, Map<?, ?> jobProperties)
			throws IllegalArgumentException {
		try {
			XPrintable printable = OfficeUtils.query(XPrintable.class, document);
			// The printer is changed only when properties are given; otherwise the document's
			// current printer is used.
			if (printerProperties != null) {
				printable.setPrinter(OfficeUtils
						.makePropertyValues(printerProperties));
			}
			printable.print(OfficeUtils.makePropertyValues(jobProperties));
		} catch (com.sun.star.lang.IllegalArgumentException ex) {
			throw new IllegalArgumentException(ex);
		}
	}

	/**
	 * setModified(false) runs first so the document counts as unmodified when it is closed. A veto
	 * on that step is only printed. close(false) does not hand over ownership, and a close veto
	 * becomes an IOException. Components without XCloseable are disposed directly.
	 */
	synchronized public static void closeComponent(XComponent document)
			throws IOException {
		XModifiable modifiable = OfficeUtils.query(XModifiable.class, document);
		if (modifiable != null) {
			try {
				modifiable.setModified(false);
			} catch (PropertyVetoException ex) {
				ex.printStackTrace();
			}
		}

		XCloseable closeable = OfficeUtils.query(XCloseable.class, document);
		if (closeable == null) {
			document.dispose();
			return;
		}

		try {
			closeable.close(false);
		} catch (CloseVetoException ex) {
			IOException ioex = new IOException(ex.getMessage());
			ioex.initCause(ex);
			throw ioex;
		}
	}

	/**
	 * Produces one PropertyValue per map entry, named by the key's toString(). A null map gives an
	 * empty array. The map must not change while this runs, because the loop is bounded by size()
	 * and drives the key iterator.
	 */
	public static PropertyValue[] makePropertyValues(Map<?, ?> props) {
		if (props == null) {
			return new PropertyValue[0];
		}

		PropertyValue[] pv = new PropertyValue[props.size()];
		Iterator<?> keys = props.keySet().iterator();
		for (int i = 0; i < props.size(); i++) {
			pv[i] = new PropertyValue();
			pv[i].Name = keys.next().toString();
			pv[i].Value = props.get(pv[i].Name);
		}

		return pv;
	}

	public static PropertyValue makePropertyValue(String key, Object value) {
		PropertyValue p = new PropertyValue();
		p.Name = key;
		p.Value = value;
		return p;
	}

	/**
	 * The result is in hundredths of a millimetre at 96 dpi (2540 per inch). For example, 96 ->
	 * 2540 and 1 -> 26, since integer division truncates. Inputs above about 845000 overflow int.
	 */
	public static int translateToMM(int pixel) {
		int dpi = 96;
		return pixel * 2540 / dpi;
	}

	/**
	 * Inverse of translateToMM, truncating. For example, 2540 -> 96 and 100 -> 3 (9600 / 2540 =
	 * 3.78).
	 */
	public static int translateToPixel(int mm) {
		int dpi = 96;
		return mm * dpi / 2540;
	}

	/**
	 * Checks if a given UNO url points to an embedded object in an OpenOffice.org document.
	 */
	public static boolean isEmbeddedURL(String unoURL) {
		// Only the "vnd." prefix is checked.
		return unoURL.startsWith("vnd.");
	}

	/**
	 * Packs the colour as 0xRRGGBB; alpha is ignored. For example, (255, 128, 0) -> 16711680 +
	 * 32768 + 0 = 16744448.
	 */
	public static int getColorNumber(Color c) {
		int i = c.getRed() * 256 * 256;
		i = i + (c.getGreen()) * 256;
		i = i + c.getBlue();
		return i;
	}

	@Deprecated
	private static void loadLibrariesFromPath(File officeHomePath) throws IOException {
		String[] jars = new String[] { "ridl.jar", "jurt.jar", "unoil.jar",
				"juh.jar" };
		for (String name : jars) {
			String fileName = "program" + File.separator + "classes"
					+ File.separator + name;
			Misc.loadClasses(new File(officeHomePath, fileName));
		}
	}

	public static Properties getProperties(Object object) throws OfficeException {
		// Objects that already are XPropertySet are used directly; anything else goes through
		// query.
		XPropertySet pset = (object instanceof XPropertySet ? (XPropertySet) object
				: OfficeUtils.query(XPropertySet.class, object));
		return asProperties(pset);
	}

	/**
	 * Returns all properties names of a given object implementing XPropertySet. If the UNO object doesn't implement the
	 * XPropertySet interface an IllegalArgumentException is thrown.
	 */
	public static String[] getXPropertyKeys(Object object) throws IllegalArgumentException {
		// Uses query only, so the object must support XPropertySet through UNO or Wrapped
		// unwrapping.
		XPropertySet pset = OfficeUtils.query(XPropertySet.class, object);
		if (pset == null) {
			throw new IllegalArgumentException("no properties found for: "
					+ object);
		}

		ArrayList<String> list = new ArrayList<>();
		for (Property p : pset.getPropertySetInfo().getProperties()) {
			list.add(p.Name);
		}
		return list.toArray(new String[list.size()]);
	}

	public static void setXPropertyValue(Object object, String key, Object value) throws IllegalArgumentException, OfficeException {
		XPropertySet pset = (object instanceof XPropertySet ? (XPropertySet) object
				: OfficeUtils.query(XPropertySet.class, object));
		if (pset == null) {
			throw new IllegalArgumentException("no properties found for: "
					+ object);
		}

		try {
			pset.setPropertyValue(key, value);
		} catch (UnknownPropertyException ex) {
			throw new IllegalArgumentException(ex);
		} catch (WrappedTargetException ex) {
			throw new OfficeException(ex);
		} catch (PropertyVetoException ex) {
			throw new OfficeException(ex);
		} catch (com.sun.star.lang.IllegalArgumentException ex) {
			throw new IllegalArgumentException(ex);
		}
	}

	public static Object getXPropertyValue(Object object, String key)
			throws OfficeException, IllegalArgumentException {
		try {
			XPropertySet pset = (object instanceof XPropertySet ? (XPropertySet) object
					: OfficeUtils.query(XPropertySet.class, object));
			if (pset == null) {
				throw new IllegalArgumentException("no properties found for: "
						+ object);
			}
			return pset.getPropertyValue(key);
		} catch (UnknownPropertyException ex) {
			throw new IllegalArgumentException(ex);
		} catch (WrappedTargetException ex) {
			throw new OfficeException(ex);
		}
	}

	@Todo("get rid of the com.sun.star.uno.RuntimeException since OpenOffice 3.1")
	public static Properties asProperties(XPropertySet pset) throws OfficeException {
		try {
			Properties props = new Properties();
			// A failing property does not abort the whole read; that one property's value is the
			// exception instead.
			for (Property p : pset.getPropertySetInfo().getProperties()) {
				try {
					props.put(p.Name, pset.getPropertyValue(p.Name));
				} catch (com.sun.star.uno.RuntimeException ex) {
					// the exception is kept as the property's value
					props.put(p.Name, ex);
				}
			}
			return props;
		} catch (UnknownPropertyException ex) {
			throw new OfficeException(ex);
		} catch (WrappedTargetException ex) {
			throw new OfficeException(ex);
		}
	}

	/**
	 * Returns null when the object has no XTypeProvider or reports no types. The array keeps the
	 * provider's order.
	 */
	public synchronized static Class<?>[] getSupportedTypes(Object xObj) {
		XTypeProvider provider = query(XTypeProvider.class, xObj);
		if (provider == null) {
			return null;
		}

		Type[] types = provider.getTypes();
		if (types == null) {
			return null;
		}

		Class<?>[] array = new Class[types.length];
		for (int i = 0; i < array.length; i++) {
			array[i] = types[i].getZClass();
		}
		return array;
	}

	/**
	 * Prints the properties of the given object and their values to the standard output.
	 */
	public static void debugPrintXProperties(Object oObject) {
		XPropertySet ps = OfficeUtils.query(
				com.sun.star.beans.XPropertySet.class, oObject);
		if (ps == null || ps.getPropertySetInfo() == null) {
			System.out.println("no xproperties available");
		} else {
			try {
				for (Property p : ps.getPropertySetInfo().getProperties()) {
					System.out.print(p.Name + ": ");
					System.out.println(p.Type);
					// Unknown and wrapped-target exceptions go to the outer handler, which prints
					// them and ends the listing. Any other failure is printed in place of the
					// value and the loop continues.
					try {
						System.out.println(ps.getPropertyValue(p.Name));
					} catch (UnknownPropertyException ex) {
						throw ex;
					} catch (WrappedTargetException ex) {
						throw ex;
					} catch (Exception ex) {
						System.out.println("*** " + ex.getClass() + ": "
								+ ex.getMessage());
					}
					System.out.println("----------------------------------------");
				}
			} catch (UnknownPropertyException ex) {
				ex.printStackTrace();
			} catch (WrappedTargetException ex) {
				ex.printStackTrace();
			}
		}
	}

	public static String getPrintXPropertiesAsString(Object oObject) {
		XPropertySet ps = OfficeUtils.query(
				com.sun.star.beans.XPropertySet.class, oObject);
		StringBuilder sb = new StringBuilder();
		try {
			for (Property p : ps.getPropertySetInfo().getProperties()) {
				sb.append("\n" + p.Name + ": ");
				sb.append(p.Type);
				try {
					sb.append("\n" + ps.getPropertyValue(p.Name));
				} catch (UnknownPropertyException ex) {
					throw ex;
				} catch (WrappedTargetException ex) {
					throw ex;
				} catch (Exception ex) {
					sb.append("\n*** " + ex.getClass() + ": "
							+ ex.getMessage());
				}
				sb.append("----------------------------------------\n");
			}
		} catch (UnknownPropertyException ex) {
			throw new RuntimeException(ex);
		} catch (WrappedTargetException ex) {
			throw new RuntimeException(ex);
		}
		return sb.toString();
	}

	/**
	 * Prints a list of supported (queryable) UNO interfaces to debugging output.
	 */
	public synchronized static void debugPrintSupportedTypes(Object oObject) {
		System.out.println("types for " + oObject);
		Class<?>[] types = getSupportedTypes(oObject);
		if (types == null) {
			System.out.println("no available types");
			return;
		}

		for (Class<?> c : types) {
			System.out.println(c.getName());
		}
		System.out.println("types found: " + types.length);
	}
}
