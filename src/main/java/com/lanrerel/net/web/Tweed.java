/*
 * Reads one status item of a feed whose titles have the form "name: text", splitting the title
 * into author and message and reading guid, link and pubDate.
 */
package com.lanrerel.net.web;

import com.lanrerel.calendar.CalendarHelper;

import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.util.Date;

public class Tweed implements Serializable {

	private static final long serialVersionUID = -524828550993993823L;
	private RSSItem item;

	public Tweed(RSSItem item) {
		if (item == null) {
			throw new NullPointerException();
		}

		this.item = item;
	}

	public String getUser() {
		String title = item.getTitle();
		// Text before the first colon; "someone: hi there" gives "someone".
		return title.substring(0, title.indexOf(":"));
	}

	public String getMessage() {
		String title = item.getTitle();
		// Skips the colon and the one character after it, so the same title gives "hi there".
		return title.substring(title.indexOf(":") + 2);
	}

	public String getID() {
		return item.getTagText("guid");
	}

	public URL getURL() {
		// Returns null instead of throwing when the link is not a valid URL; getDate does the same
		// when pubDate does not parse.
		try {
			return new URL(item.getTagText("link"));
		} catch (MalformedURLException ex) {
			return null;
		}
	}

	public Date getDate() {
		try {
			return CalendarHelper.IETF_DATE_FORMAT.parse(item.getTagText("pubDate"));
		} catch (ParseException ex) {
			return null;
		}
	}

	public String getTitle() {
		return item.getTitle();
	}

	public String getDescription() {
		return item.getDescription();
	}

	@Override
	public String toString() {
		return item.getTitle();
	}
}
