package com.lanrerel.util;

import com.lanrerel.io.Data;
import com.lanrerel.io.MyFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.ListResourceBundle;
import java.util.MissingResourceException;
import java.util.NoSuchElementException;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.table.DefaultTableModel;

/**
 * This resource bundle implementation is targeted at resources that are formatted as
 * text files. All you need to know here is how to use the field and record separators.
 * 
 * 
 */
public class FormattedResourceBundle extends ListResourceBundle {
	protected MyFile file;
	protected String fieldSeparator;
	protected String recordSeparator;
	protected String charset;
	protected Object[][] contents = new Object[0][2];

	public FormattedResourceBundle(File file, String fieldSeparator) throws IOException {
		// Reads UTF-8 with Strings.lb as record separator and "#" as comment prefix.
		this(new FileInputStream(file), fieldSeparator, Strings.lb, "UTF-8");
	}

	public FormattedResourceBundle(URL url, String fieldSeparator) throws IOException {
		this(url.openStream(), fieldSeparator, Strings.lb, "UTF-8");
	}

	public FormattedResourceBundle(InputStream is, String fieldSeparator, String recordSeparator, String characterSet)
			throws IOException {
		this(new InputStreamReader(is, characterSet), fieldSeparator, recordSeparator);
	}

	public FormattedResourceBundle(Reader reader, String fieldSeparator, String recordSeparator) throws IOException {
		this(reader, fieldSeparator, recordSeparator, "#");
	}

	/**
	 * This constructor imports the content from the specified reader
	 * immediately into this object. For example call this constructor with a
	 * <code>InputStreamReader</code> to take the content from an
	 * {@link InputStream}.
	 * 
	 * @throws IOException
	 *             if reading from the stream fails
	 */
	public FormattedResourceBundle(Reader reader, String fieldSeparator, String recordSeparator, String commentIndicator)
			throws IOException {
		StringWriter s = new StringWriter();
		Data.transfer(reader, s);
		String content = s.toString();

		// parse the content
		Hashtable<String, String> map = new Hashtable<String, String>();
		// StringTokenizer treats each separator string as a set of single delimiter characters and
		// merges runs of them, so blank records and empty fields never appear.
		StringTokenizer records = new StringTokenizer(content, recordSeparator);
		while (records.hasMoreTokens()) {
			String record = records.nextToken();
			// Checked on the raw record, so a comment preceded by any character that is not a
			// record delimiter is parsed as data.
			if (record.startsWith(commentIndicator))
				continue;

			// Only the first two tokens count: with "=" as field separator, "a=b=c" yields key "a"
			// and value "b"; a record with a single token is dropped.
			StringTokenizer fields = new StringTokenizer(record, fieldSeparator);
			try {
				String key = fields.nextToken();
				String value = fields.nextToken();
				// A repeated key overwrites the earlier value, so the last occurrence wins.
				map.put(key, value);
			} catch (NoSuchElementException ex) {
				// ignore records without key and value
			}
		}

		// import the content
		contents = new Object[map.size()][2];
		// Entries come out in Hashtable order, not file order.
		int i = 0;
		for (String key : map.keySet()) {
			contents[i][0] = key;
			contents[i++][1] = map.get(key);
		}
	}

	@Override
	protected Object[][] getContents() {
		return contents;
	}

	public static void exportResourceBundle(ResourceBundle bundle, File file, String fieldSeparator) throws IOException {
		MyFile f = new MyFile(file);
		// The file is emptied first and each pair is appended as one UTF-8 line; nothing is
		// escaped, so keys or values containing the field separator or a line break will not read
		// back the same.
		f.clear();
		Enumeration<String> e = bundle.getKeys();
		while (e.hasMoreElements()) {
			String key = e.nextElement();
			String value = bundle.getObject(key).toString();
			f.writeUTF8(key + fieldSeparator + value + Strings.lb, true);
		}
	}

	/**
	 * This method creates a table model containing all key/value pairs of all
	 * specified resource bundles. The key column is the first column in each
	 * model. For the other columns the name of the resource bundle is used.
	 * 
	 * @param reference
	 *            the reference bundle (contains the key column)
	 * @param other
	 *            the various bundles
	 * @return a table model containing all keys and all values for reference
	 *         and all bundles
	 */
	public static DefaultTableModel makeTableModel(ResourceBundle reference, ResourceBundle... other) {
		DefaultTableModel model = new DefaultTableModel();
		model.addColumn("key");
		// Column headers are bundle class names, so two bundles of the same class get identical
		// headers.
		model.addColumn(reference.getClass().getName());
		for (ResourceBundle b : other)
			model.addColumn(b.getClass().getName());

		// copy data from all bundles into one table model (only one key column)
		Enumeration<String> e = reference.getKeys();
		// Only keys of the reference bundle become rows, sorted in natural String order; keys
		// found only in other bundles are left out.
		ArrayList<String> keys = new ArrayList<String>();
		while (e.hasMoreElements())
			keys.add(e.nextElement());
		Collections.sort(keys);
		for (String key : keys) {
			Vector<Object> row = new Vector<Object>();
			row.add(key);
			row.add(reference.getObject(key));
			for (ResourceBundle b : other) {
				try {
					row.add(b.getObject(key));
				} catch (MissingResourceException ex) {
					// A bundle lacking the key gets a null cell so every row keeps one cell per
					// column.
					row.add(null);
				}
			}
			model.addRow(row);
		}
		return model;
	}

	/**
	 * This method merges all data of the specified resource bundles into one
	 * bundle. The returned bundle returns an object for a specific key by using
	 * the bundles in the order of the specified list. If a key was not found in
	 * the first bundle, then the second bundle is used etc.
	 * 
	 * @param bundles
	 *            the bundles to merge
	 * @return a resource bundle
	 */
	public static ResourceBundle merge(ResourceBundle... bundles) {
		// The key union is taken once here; keys added to the bundles later are not enumerated,
		// though handleGetObject still finds them.
		final HashSet<String> keys = new HashSet<String>();
		for (ResourceBundle b : bundles) {
			Enumeration<String> e = b.getKeys();
			while (e.hasMoreElements())
				keys.add(e.nextElement());
		}

		return new ResourceBundle() {
			@Override
			public Enumeration<String> getKeys() {
				return AbstractIterator.enumerate(keys.iterator());
			}

			@Override
			protected Object handleGetObject(String key) {
				// Bundles are tried in argument order, so the first bundle holding the key wins.
				for (ResourceBundle b : bundles) {
					try {
						return b.getObject(key);
					} catch (MissingResourceException ex) {
						// try the next bundle
					}
				}
				throw new MissingResourceException("resource not found in " + getClass().getName() + " for key: " + key,
						getClass().getName(), key);
			}
		};
	}
}
