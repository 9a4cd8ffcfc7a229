/*
 * Wraps one channel element of a parsed feed and reads its fields as text, URLs, a date, an image
 * and a property map. It keeps the RSSHandler that parsed it, because in RDF feeds the items lie
 * outside the channel element and must be found from the document root. Items come back as RSSItem
 * objects that point back to this channel.
 */
package com.lanrerel.net.web;

import com.lanrerel.calendar.CalendarHelper;
import com.lanrerel.util.FormatException;
import com.lanrerel.util.XmlHelper;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Properties;

import javax.swing.ImageIcon;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class RSSChannel extends XmlHelper {

	private static final long serialVersionUID = -581860440414274425L;
	/**
	 * Owning handler; supplies the feed format and the document used for RDF item lookup.
	 */
	RSSHandler handler;

	RSSChannel(RSSHandler handler, Element element) {
		super(element);
		this.handler = handler;
	}

	public RSSHandler getRSSHandler() {
		return handler;
	}

	public RSSItem[] getItems() throws FormatException {
		ArrayList<RSSItem> list = new ArrayList<RSSItem>();
		
		// in RDF feeds the items are siblings of the channel element
		Element e=getElement();
		if(handler.getFormat().equals("rdf:RDF")) {
			e=handler.doc.getDocumentElement();
		}
		
		// getElementsByTagName searches all descendants, so nested item elements are included, in
		// document order.
		NodeList nl = e.getElementsByTagName("item");
		for (int i = 0; i < nl.getLength(); i++) {
			Node node = nl.item(i);
			if (node.getNodeType() != Node.ELEMENT_NODE) {
				throw new FormatException("not an Element: " + node);
			}
			list.add(new RSSItem(this, (Element) node));
		}

		return list.toArray(new RSSItem[list.size()]);
	}

	public String getTitle() {
		return getTagText("title");
	}

	public String getDescription() {
		return getTagText("description");
	}

	public URL getURL() throws MalformedURLException {
		return new URL(getTagText("link"));
	}

	public Date getLastBuildDate() {
		try {
			// Parses with the shared IETF date format and returns null when the text does not
			// match it.
			return CalendarHelper.IETF_DATE_FORMAT.parse(getTagText("lastBuildDate"));
		} catch (ParseException ex) {
			return null;
		}
	}

	public URL getImageURL() throws IOException {
		// Only the first image descendant is used; without one the result is null.
		NodeList list = getElement().getElementsByTagName("image");
		if (list.getLength() < 1) {
			return null;
		}

		XmlHelper imageElement = new XmlHelper((Element) list.item(0));

		return new URL(imageElement.getTagText("url"));
	}

	public ImageIcon getImageIcon() throws IOException {
		NodeList list = getElement().getElementsByTagName("image");
		if (list.getLength() < 1) {
			return null;
		}

		XmlHelper imageElement = new XmlHelper((Element) list.item(0));
		URL url = new URL(imageElement.getTagText("url"));
		String desc = imageElement.getTagText("title");
		return new ImageIcon(url, desc);
	}

	public Properties getProperties() {
		return createProperties(getElement());
	}

	/**
	 * Collects each direct child element that holds exactly one child node, mapping its tag name
	 * to that child's value. Example: a title holding only "News" gives title=News, while an image
	 * element with a nested url plus whitespace has several children and is skipped. A repeated
	 * tag name keeps the last value.
	 */
	public static Properties createProperties(Element element) {
		Properties props = new Properties();

		NodeList list = element.getChildNodes();
		for (int i = 0; i < list.getLength(); i++) {
			Node node = list.item(i);
			if (node instanceof Element && node.getFirstChild() != null
					&& node.getChildNodes().getLength() <= 1) {
				props.put(node.getNodeName(), node.getFirstChild()
						.getNodeValue());
			}
		}

		return props;
	}
}
