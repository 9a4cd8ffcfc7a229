/*
 * Parses an RSS or RDF feed into a DOM document and hands out RSSChannel views of it. Each
 * constructor turns its source (URL, URL with basic-auth credentials fetched through Spider, file,
 * stream or InputSource) into an InputSource and calls init, which parses it and checks the root
 * element. Channels and their items read directly from the stored document.
 */
package com.lanrerel.net.web;

import com.lanrerel.net.Spider;
import com.lanrerel.util.FormatException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class RSSHandler implements Serializable {

	private static final long serialVersionUID = -7687181096193828724L;
	/**
	 * Parsed feed, set by init and read by RSSChannel for RDF item lookup.
	 */
	Document doc;
	/**
	 * Defaults to true, which makes init reject any root other than rss or rdf:RDF.
	 */
	boolean strict=true;

	public RSSHandler(String url) throws MalformedURLException, FormatException, IOException {
		this(new URL(url));
	}

	public RSSHandler(URL url) throws FormatException, IOException {
		init(new InputSource(url.openStream()));
	}

	public RSSHandler(URL url, String user, char[] password)
			throws FormatException, IOException {
		init(new InputSource(new Spider(url)
				.getInputStreamUsingBasicAuthorization(user, password)));
	}

	public RSSHandler(File file) throws FormatException, IOException {
		this(new FileInputStream(file));
	}

	public RSSHandler(InputStream stream) throws FormatException, IOException {
		init(new InputSource(stream));
	}

	public RSSHandler(InputSource source) throws FormatException, IOException {
		init(source);
	}

	synchronized public void init(InputSource source) throws IOException,
			FormatException {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory
					.newInstance();
			// feeds are untrusted input: do not resolve external entities
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			// setFeature throws ParserConfigurationException on a parser lacking one of these
			// features, and that ends up as FormatException.
			factory.setExpandEntityReferences(false);
			DocumentBuilder builder = factory.newDocumentBuilder();

			doc = builder.parse(source);

			Element element = doc.getDocumentElement();
			// getTagName returns the qualified name, so the RDF root is matched together with its
			// rdf prefix.
			if (strict && !element.getTagName().equals("rss") && !element.getTagName().equals("rdf:RDF")) {
				throw new FormatException("not an rss feed: "
						+ element.getTagName());
			}
		} catch (ParserConfigurationException ex) {
			throw new FormatException(ex);
		} catch (SAXException ex) {
			throw new FormatException(ex);
		}
	}

	public Document getDocument() {
		return doc;
	}

	public String getFormat() {
		return doc.getDocumentElement().getTagName();
	}

	public String getVersion() {
		return doc.getDocumentElement().getAttribute("version");
	}

	/**
	 * First channel in document order, or null when the feed has none.
	 */
	public RSSChannel getChannel() throws FormatException {
		RSSChannel[] c = getChannels();
		if (c.length < 1) {
			return null;
		}

		return c[0];
	}

	public RSSChannel[] getChannels() throws FormatException {

		ArrayList<RSSChannel> list = new ArrayList<RSSChannel>();
		Element rss = doc.getDocumentElement();

		// Searches all descendants of the root, so channels are found at any depth.
		NodeList nl = rss.getElementsByTagName("channel");
		for (int i = 0; i < nl.getLength(); i++) {
			Node node = nl.item(i);
			if (node.getNodeType() != Node.ELEMENT_NODE) {
				throw new FormatException("not an Element: " + node);
			}
			list.add(new RSSChannel(this, (Element) node));
		}

		return list.toArray(new RSSChannel[list.size()]);
	}
}
