package com.lanrerel.ooffice;

import com.lanrerel.util.gui.AncestorAdapter;
import com.sun.star.comp.beans.NoConnectionException;
import com.sun.star.comp.beans.OOoBean;
import com.sun.star.lang.XComponent;
import com.sun.star.sheet.XSpreadsheetDocument;
import com.sun.star.text.XTextDocument;

import java.awt.BorderLayout;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.event.AncestorEvent;

/**
 * The OfficeComponent class provides a basic panel which includes a OOoBean
 * that is used to load and display office documents within this panel.
 * For example: load(URL, Map) method or loadNewDocument(OODocType).
 * 
 * When the panel is removed from its ancestor, the bean is cleared and its
 * connection to the office application is stopped.
 * 
 */
public class OfficeComponent extends JPanel {

	private static final long serialVersionUID = 1L;
	/**
	 * One bean per panel, added in the constructor and never replaced; every load method replaces
	 * the document shown in this same bean.
	 */
	private final OOoBean oobean = new OOoBean();

	public OfficeComponent() {
		super();
		this.setLayout(new BorderLayout());
		this.add(this.oobean);
		// Fires when this panel or any container above it leaves the hierarchy, so moving the
		// panel to another container also clears the document and stops the connection.
		addAncestorListener(new AncestorAdapter() {
			@Override
			public void ancestorRemoved(final AncestorEvent ancestorevent) {
				// Deferred to a later turn of the event thread, so the teardown runs after the
				// removal notification has finished rather than inside it.
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						// Order matters: the document is cleared while the connection still
						// exists, and only then is the connection stopped.
						OfficeComponent.this.oobean.clear();
						//stops the associated Office AOO connection
						OfficeComponent.this.oobean.stopOOoConnection();
					}
				});
			}
		});
	}

	/**
	 * Returns the current internal OOoBean that is used to control the
	 * attached OpenOffice application.
	 * 
	 * @return the current ooobean that is bound to this document
	 */
	public OOoBean getOOoBean() {
		return this.oobean;
	}

	/**
	 * Loads the specified URL into the office component.
	 * 
	 * @param url
	 *            the absolute URL to load the Office Document from
	 * @param properties
	 *            the properties to load the document with
	 * @throws OfficeException 
	 * @see OOoBean#loadFromURL(String, PropertyValue[])
	 * @see #load(String, Map)
	 * @see #loadNewDocument(OODocType, Map)
	 */
	public void load(final URL url, final Map<?, ?> properties) throws OfficeException {
		// The URL is converted to UNO form here. The synchronized String overload does the actual
		// load.
		this.load(OfficeUtils.translateUrlToUno(url.toExternalForm()), properties);
	}

	/**
	 * Loads the specified UNO URL into the office component.
	 * 
	 * @param unoURL
	 *            the uno url to load the Office Document from
	 * @param properties
	 *            the properties to load the document with. The properties
	 *            include all possible LoadComponentFromURL properties defined
	 * @throws OfficeException 
	 * @see OOoBean#loadFromURL(String, PropertyValue[])
	 * @see #load(URL, Map)
	 * @see #loadNewDocument(OODocType, Map)
	 * @see OfficeUtils#translateUrlToUno(String)
	 */
	public synchronized void load(final String unoURL, final Map<?, ?> properties) throws OfficeException {
		try {
			// Every failure from the bean, checked or unchecked, reaches the caller as an
			// OfficeException.
			this.oobean.loadFromURL(unoURL, OfficeUtils.makePropertyValues(properties));
		} catch (final Exception ex) {
			throw new OfficeException(ex);
		}
	}

	/**
	 * Loads a new office document of the specified document type.
	 * 
	 * @param type
	 *            the document type to create
	 * @throws OfficeException 
	 * @see #loadNewDocument(OODocType, Map)
	 */
	public void loadNewDocument(final OODocType type) throws OfficeException {
		// An empty map means the document is created with no load properties.
		this.loadNewDocument(type, Collections.EMPTY_MAP);
	}

	/**
	 * Loads a new document of the specified type using the given loading
	 * properties.
	 * 
	 * @param type
	 *            the type of the document to load and create
	 * @param props
	 *            the LoadComponentFromURL properties to use
	 * @throws OfficeException 
	 * @see #load(URL, Map)
	 */
	public void loadNewDocument(final OODocType type, final Map<?, ?> props) throws OfficeException {
		try {
			// The type string of the document type is used directly as the load URL.
			this.oobean.loadFromURL(type.getTypeString(), OfficeUtils.makePropertyValues(props));
		} catch (final Exception ex) {
			throw new OfficeException(ex);
		}
	}

	/**
	 * Opens the file read-only.
	 * 
	 * @param file
	 *            the File to load
	 * @throws IOException
	 *             in case the file does not exist or it cannot found for what
	 *             ever reason
	 * @throws OfficeException 
	 * @see #load(InputStream)
	 */
	public void loadFileReadOnly(final File file) throws IOException, OfficeException {
		try {
			final Properties props = new Properties();
			// Properties is a Map, so it goes through the same makePropertyValues conversion as
			// caller maps.
			props.put("ReadOnly", Boolean.TRUE);
			this.oobean.loadFromURL(OfficeUtils.translateUrlToUno(file.toURI().toURL().toExternalForm()),
					OfficeUtils.makePropertyValues(props));
		} catch (final IOException ex) {
			// IOExceptions, including MalformedURLException from toURL, are passed through
			// unwrapped. Only other failures become OfficeException.
			throw ex;
		} catch (final Exception ex) {
			throw new OfficeException(ex);
		}
	}

	/**
	 * Opens the file writeable.
	 * 
	 * @param file
	 *            the File to load
	 * @throws IOException
	 *             in case the file does not exist or it cannot found for what
	 *             ever reason
	 * @throws OfficeException 
	 * @see #load(InputStream)
	 */
	public void loadFile(final File file) throws IOException, OfficeException {
		try {
			// Null properties means no load flags are set, so the document opens writeable.
			this.oobean.loadFromURL(OfficeUtils.translateUrlToUno(file.toURI().toURL().toExternalForm()), null);
		} catch (final IOException ex) {
			throw ex;
		} catch (final Exception ex) {
			throw new OfficeException(ex);
		}
	}

	/**
	 * Opens the file writeable as a Template.
	 * 
	 * @param file
	 *            the File to load
	 * @throws OfficeException 
	 * @throws IOException 
	 * @see #loadFile(File)
	 */
	public void loadFileAsTemplate(final File file) throws OfficeException, IOException {
		try {
			final Properties props = new Properties();
			props.put("AsTemplate", Boolean.TRUE);
			// A missing or unreadable file raises FileNotFoundException, which the IOException
			// branch below rethrows unwrapped.
			final FileInputStream in = new FileInputStream(file);
			try {
				this.oobean.loadFromStream(in, OfficeUtils.makePropertyValues(props));
			} finally {
				in.close();
			}
		} catch (final IOException ex) {
			throw ex;
		} catch (final Exception ex) {
			throw new OfficeException(ex);
		}
	}

	/**
	 * Opens the URL writeable as a Template.
	 * 
	 * @param url
	 *            the URL to load
	 * @throws OfficeException 
	 * @throws IOException 
	 * @see #loadFile(File)
	 * @see #loadFileAsTemplate(File)
	 */
	public void loadURLAsTemplate(final URL url) throws OfficeException, IOException {
		try {
			final Properties props = new Properties();
			props.put("AsTemplate", Boolean.TRUE);
			this.oobean.loadFromURL(OfficeUtils.translateUrlToUno(url.toExternalForm()),
					OfficeUtils.makePropertyValues(props));
		} catch (final IOException ex) {
			throw ex;
		} catch (final Exception ex) {
			throw new OfficeException(ex);
		}
	}

	/**
	 * Loads a Document Stream into this Office Component.
	 * 
	 * @param in
	 *            the stream to the document Data
	 * @throws OfficeException 
	 * @throws IOException 
	 * @see #load(InputStream, Map)
	 */
	public void load(final InputStream in) throws OfficeException, IOException {
		// Null properties is accepted; the two-argument overload treats it as no extra properties.
		this.load(in, null);
	}

	/**
	 * Loads an Office Stream into this Office Component.
	 * 
	 * @param in
	 *            the stream to the document Data
	 * @param props
	 *            the properties to load the document with, including
	 *            LoadComponentFromURL properties, such as "ReadOnly"
	 * @throws OfficeException 
	 * @throws IOException 
	 * @see #load(String, Map)
	 */
	public void load(final InputStream in, final Map<?, ?> props) throws OfficeException, IOException {
		try {
			// The properties are copied so the caller's map never receives the InputStream entry.
			final Map<Object, Object> map = new HashMap<Object, Object>();
			if (props != null) {
				map.putAll(props);
			}

			// Put after putAll, so an "InputStream" key in the caller's map is always overridden
			// by this stream.
			map.put("InputStream", new OOInputStream(in));

			this.oobean.loadFromURL("private:stream", OfficeUtils.makePropertyValues(map));
		} catch (final IOException ex) {
			throw ex;
		} catch (final Exception ex) {
			throw new OfficeException(ex);
		}
	}

	/**
	 * Returns the embedded OfficeDocument of the currently open OfficeComponent.
	 * 
	 * @return the Writer or Calc document
	 * @throws OfficeException 
	 * @throws UnsupportedOperationException
	 *             if the document is neither a text nor a spreadsheet document
	 */
	public OfficeDocument getOfficeDocument() throws OfficeException {
		try {
			final XComponent comp = this.oobean.getDocument();
			// Text documents are tested first, then spreadsheets. Anything else raises an
			// unchecked UnsupportedOperationException, not OfficeException.
			XTextDocument td = OfficeUtils.query(XTextDocument.class, comp);
			if (td != null) {
				return new OOWriter(comp);
			}
			
			XSpreadsheetDocument sd = OfficeUtils.query(XSpreadsheetDocument.class, comp);
			if (sd != null)
				return new OOCalc(comp);
			
			throw new UnsupportedOperationException("current type not supported, yet: " + comp);
		} catch (final NoConnectionException ex) {
			throw new OfficeException(ex);
		}
	}

	/**
	 * Returns the embedded document of the current OfficeComponent as a Calc document.
	 * 
	 * @return the Calc document
	 * @throws OfficeException 
	 */
	public OOCalc getCalc() throws OfficeException {
		try {
			// Wraps whatever document is loaded without checking its type; getOfficeDocument
			// chooses the wrapper by type.
			return new OOCalc(this.oobean.getDocument());
		} catch (final NoConnectionException ex) {
			throw new OfficeException(ex);
		}
	}

	/**
	 * Returns the embedded document of the current OfficeComponent as a Writer document.
	 *
	 * @return the Writer document
	 * @throws OfficeException 
	 */
	public OOWriter getWriter() throws OfficeException {
		try {
			return new OOWriter(this.oobean.getDocument());
		} catch (final NoConnectionException ex) {
			throw new OfficeException(ex);
		}
	}
}
