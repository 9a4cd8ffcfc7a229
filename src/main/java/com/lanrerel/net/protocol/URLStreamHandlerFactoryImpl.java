package com.lanrerel.net.protocol;

import com.lanrerel.util.Misc;
import com.lanrerel.util.Strings;

import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;
import java.util.ArrayList;
import java.util.Hashtable;

public class URLStreamHandlerFactoryImpl implements URLStreamHandlerFactory {

	private static final String KEY = "java.protocol.handler.pkgs";
	/**
	 * Cache keyed by lower-cased protocol, filled by addHandler and by successful package lookups;
	 * being a Hashtable it rejects null keys and values.
	 */
	private Hashtable<String, URLStreamHandler> handlers = new Hashtable<String, URLStreamHandler>();

	public synchronized static void registerMyHandler() {
		registerPackage("com.lanrerel.net.protocol", true);
	}

	public synchronized static boolean registerPackage(String pkg) {
		return registerPackage(pkg, false);
	}

	/**
	 * Returns false with no change when the package is already listed. Example: with the property
	 * "x.y", adding "a.b" gives "x.y|a.b", or "a.b|x.y" when prepend is true; with no property it
	 * becomes just "a.b".
	 */
	public synchronized static boolean registerPackage(String pkg,
			boolean prepend) {
		if (isRegisteredPackage(pkg)) {
			return false;
		}

		String value = System.getProperty(KEY);
		if (value == null) {
			value = "";
		}

		if (!value.isEmpty()) {
			value = prepend ? "|" + value : value + "|";
		}

		value = prepend ? pkg + value : value + pkg;
		System.setProperty(KEY, value);
		return true;
	}

	/**
	 * Rebuilds the property from the remaining entries joined by '|', dropping every copy of pkg;
	 * returns false when pkg is not listed.
	 */
	public synchronized static boolean unregisterPackage(String pkg) {
		String[] list = getRegisteredPackages();
		if (!Misc.isObjectIn(pkg, (Object[]) list)) {
			return false;
		}

		StringBuilder sb = new StringBuilder();
		for (String p : list) {
			if (!p.equals(pkg)) {
				if (sb.length() > 0) {
					sb.append("|");
				}
				sb.append(p);
			}
		}
		System.setProperty(KEY, sb.toString());

		return true;
	}

	public static boolean isSupportedProtocol(String protocol) {
		try {
			// The trailing ":///" gives an empty authority and path, so the protocol part is what
			// decides whether the URL can be built.
			new URL(protocol + ":///");
			return true;
		} catch (MalformedURLException ex) {
			// Only the "unknown protocol: " message means no handler was found; any other parse
			// failure still counts as supported.
			return ex.getMessage() == null
					|| !ex.getMessage().startsWith("unknown protocol: ");
		}
	}

	public synchronized static boolean isRegisteredPackage(String pkg) {
		return Misc.isObjectIn(pkg, (Object[]) getRegisteredPackages());
	}

	public static String[] getRegisteredPackages() {
		String pvalue = System.getProperty(KEY);
		ArrayList<String> list = new ArrayList<String>();
		if (pvalue != null && !pvalue.isEmpty()) {
			for (String pkg : Strings.getTokens(pvalue, "| ")) {
				list.add(pkg);
			}
		}
		return list.toArray(new String[list.size()]);
	}

	public synchronized URLStreamHandler addHandler(String protocol,
			URLStreamHandler handler) {
		// Returns the handler it replaces, or null if there was none.
		return handlers.put(protocol.toLowerCase(), handler);
	}

	public synchronized URLStreamHandler removeHandler(String protocol) {
		return handlers.remove(protocol.toLowerCase());
	}

	public synchronized String[] getRegisteredProtocols() {
		return handlers.keySet().toArray(new String[handlers.size()]);
	}

	@Override
	public synchronized URLStreamHandler createURLStreamHandler(String protocol) {
		protocol = protocol.toLowerCase();

		URLStreamHandler handler = handlers.get(protocol);
		if (handler != null) {
			return handler;
		}

		ArrayList<String> plist = new ArrayList<String>();
		plist.add("com.lanrerel.net.protocol");
		plist.add("sun.net.www.protocol");
		for (String p : getRegisteredPackages()) {
			plist.add(p);
		}

		for (String pkg : plist) {
			handler = fromPackage(pkg, protocol);
			if (handler != null) {
				break;
			}
		}

		return handler;
	}

	private URLStreamHandler fromPackage(String pkg, String protocol) {
		Class<?> handlerClass;
		try {
			// A class that cannot be loaded, or is not a URLStreamHandler, makes this method
			// return null so the caller moves on to the next package.
			handlerClass = ClassLoader.getSystemClassLoader().loadClass(
					pkg + "." + protocol + ".Handler");

			// not a handler: skip to the next package
			if (!URLStreamHandler.class.isAssignableFrom(handlerClass)) {
				throw new RuntimeException("next..");
			}
		} catch (Exception ex) {
			return null;
		}

		// Failures while instantiating a class that was found are not skipped: they surface as
		// RuntimeException.
		try {
			URLStreamHandler handler = (URLStreamHandler) handlerClass
					.newInstance();
			// Cached under the already lower-cased protocol, so the next request for it is a map
			// hit.
			handlers.put(protocol, handler);
			return handler;
		} catch (RuntimeException ex) {
			throw ex;
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}
}
