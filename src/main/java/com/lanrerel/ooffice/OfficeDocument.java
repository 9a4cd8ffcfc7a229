package com.lanrerel.ooffice;

import com.lanrerel.util.QueryMechanism;
import com.sun.star.lang.XComponent;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.util.Map;

/**
 * OfficeDocument provides the basic methods that a wrapped office document
 * can provide. The interface inherits from QueryMechanism to provide a
 * mechanism to access the wrapped office interfaces.
 * 
 */
public interface OfficeDocument extends Closeable, QueryMechanism {

	/**
	 * Closeable lets a document be used in try-with-resources, where close() runs even when
	 * processing throws. dispose() is the separate direct release declared below.
	 */
	public File getFile();

	/**
	 * Dispatches a new Command Object to the Dispatch framework of this
	 * document.
	 * 
	 * @param command
	 *            the command to fire on the document
	 * @param targetFrameName
	 *            the name of the target or null
	 * @param args
	 *            the arguments of the command object
	 * @return the returned result of the dispatch
	 * @throws OfficeException
	 *             in case the command failed
	 */
	public Object dispatchCommand(
			final String command,
			final String targetFrameName,
			final Map<?, ?> args) throws OfficeException;

	/**
	 * Disposes the current document.
	 * 
	 * @see XComponent#dispose()
	 * @see #close()
	 */
	public void dispose();

	/**
	 * Stores the current document using the given path and filter.
	 * 
	 * @param url
	 *            the URL to store the document
	 * @param typeName
	 *            the type to be used or null
	 * @param keepFormat
	 *            when true the document will be saved using its own format from
	 *            where it was loaded. When false then the default file format
	 *            for this component type will be used.
	 * @throws IOException
	 * @throws OfficeException
	 *             during document specific error
	 * @see OfficeUtils#translateUrlToUno(String)
	 * @see #storeTo(OutputStream, Map)
	 */
	public void storeTo(
			final URL url,
			final String typeName,
			boolean keepFormat) throws IOException, OfficeException;

	/**
	 * Stores the current document to the provided stream using the given
	 * properties.
	 * 
	 * @param out
	 *            the stream to write the document to
	 * @param props
	 *            the properties to store the document with excluding the
	 *            "OutputStream" key!
	 * @throws IOException
	 * @throws OfficeException
	 */
	public void storeTo(final OutputStream out, final Map<?, ?> props)
			throws IOException, OfficeException;

	/**
	 * Prints the current document to the given printer name using the default
	 * print settings.
	 * 
	 * @param printerName
	 *            the name of the printer or null
	 * @see #print(Map, Map)
	 */
	public void print(final String printerName);

	/**
	 * Prints the current document to the given printer name using the number of
	 * copies and the default print settings.
	 * 
	 * @param printerName
	 *            the name of the printer or null
	 * @param nCopies
	 *            the number of copies to be printed
	 * @throws OfficeException
	 * @see #print(Map, Map)
	 */
	public void print(final String printerName, final int nCopies)
			throws OfficeException;

	/**
	 * Prints the current document using the specific printer and print job
	 * settings.
	 * 
	 * @param printerPropertiesMap
	 *            the printer settings to print with
	 * @param printJobPropertiesMap
	 *            the print job settings to use or null
	 */
	public void print(final Map<?, ?> printerPropertiesMap,
			final Map<?, ?> printJobPropertiesMap) throws IllegalArgumentException;

	/**
	 * Returns the XComponent of the current document.
	 * 
	 * @return the component instance related to the current document
	 */
	public XComponent getXComponent();

	/**
	 * Returns the specific document type of the current document.
	 * 
	 * @return the type of the document
	 */
	public OODocType getDocumentType();

	/**
	 * Exports the open document into a PDF format.
	 * 
	 * @param outFile
	 *            the file to write the PDF to
	 * @return the exported file
	 * @throws OfficeException 
	 * @throws IOException 
	 */
	public File exportToPDF(final File outFile) throws IOException, OfficeException;

	/**
	 * Declared without a modifier, but interface methods are implicitly public, so this is part of
	 * the public contract like the rest. The Runnable takes no argument, so a listener that needs
	 * the document must keep its own reference.
	 */
	void addCloseListener(Runnable listener);

}
