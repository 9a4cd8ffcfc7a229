package com.lanrerel.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.xml.sax.SAXException;

/**
 * An object that writes its state as an XML document and reads it back from one.
 */
public interface XMLSerializable
{
	/** writes this object's state as one XML document */
	void exportXML(OutputStream out) throws IOException;

	/** sets this object's state from an XML document as exportXML writes it */
	void importXML(InputStream source) throws SAXException, IOException, ClassCastException;
}
