/*
 * Wraps one item element of a feed, reading title, description and link by tag name and its simple
 * child fields through RSSChannel.createProperties, and keeps the channel it came from.
 */
package com.lanrerel.net.web;

import com.lanrerel.util.XmlHelper;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Properties;

import org.w3c.dom.Element;

public class RSSItem extends XmlHelper {

	private static final long serialVersionUID = -4702278123332313241L;

	RSSChannel channel;

	public RSSItem(RSSChannel channel, Element element) {
		super(element);

		this.channel = channel;
	}

	public RSSChannel getChannel() {
		return channel;
	}

	public String getTitle() {
		return getTagText("title");
	}

	public String getDescription() {
		return getTagText("description");
	}

	/**
	 * Throws MalformedURLException when the link text is not a valid URL.
	 */
	public URL getURL() throws MalformedURLException {
		return new URL(getTagText("link"));
	}

	public Properties getProperties() {
		return RSSChannel.createProperties(getElement());
	}
}
