/*
 * Runs the CalDAV and CardDAV clients against a live server. Setup skips the test when nothing
 * accepts connections at the configured address and picks a random user. request sends raw HTTP as
 * that user to seed a calendar and an address book. The test reads them back through CaldavClient,
 * CarddavClient and EzvcardHelper, and teardown deletes what the user stored.
 */
package com.lanrerel.webdav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanrerel.Settings;
import com.lanrerel.crm.Person;
import com.lanrerel.crm.SnailMailAddress;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Properties;
import java.util.UUID;

import net.fortuna.ical4j.model.Calendar;
import net.fortuna.ical4j.model.Component;

import org.junit.After;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Test;

/**
 * CalDAV and CardDAV clients against Radicale on 127.0.0.1 (setting "test.dav.url", default
 * http://127.0.0.1:5232/); skipped when no server listens there.
 */
public class DavClientTest
{
	/**
	 * Server root from the settings; the user name is appended directly, so it has to end in a
	 * slash.
	 */
	private String base;
	/**
	 * Stays null when setup skips before choosing a user, which tells removeUser there is nothing
	 * to delete.
	 */
	private String user;

	@Before
	public void needRadicale() throws Exception
	{
		base = Settings.getProperty("test.dav.url", "http://127.0.0.1:5232/");
		URL url = new URL(base);
		// Only a TCP connect is tried. A URL without an explicit port gives -1 here, which the
		// Socket constructor rejects, so that case is skipped as well.
		try (Socket s = new Socket(url.getHost(), url.getPort()))
		{
			// listening
		}
		catch (Exception ex)
		{
			// Turns a failed connect into a skipped test rather than a failure.
			Assume.assumeNoException("no DAV server at " + base, ex);
		}
		// a fresh user each run, so the collections start empty
		user = "u" + UUID.randomUUID().toString().substring(0, 8);
	}

	/**
	 * Sends a request as the test user; Radicale creates a collection with its content from one
	 * PUT of the whole file.
	 */
	private void request(String method, String path, String type, String content) throws Exception
	{
		// The path is relative to the user's root: base, then the user name, a slash and the path.
		HttpURLConnection conn = (HttpURLConnection) new URL(base + user + "/" + path).openConnection();
		conn.setRequestMethod(method);
		// Basic credentials are user:pw in UTF-8, the same pair the clients log in with below.
		conn.setRequestProperty("Authorization", "Basic " + Base64.getEncoder()
				.encodeToString((user + ":pw").getBytes(StandardCharsets.UTF_8)));
		// Only requests with a body send a content type; DELETE passes null for both.
		if (content != null)
		{
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", type);
			try (OutputStream out = conn.getOutputStream())
			{
				out.write(content.getBytes(StandardCharsets.UTF_8));
			}
		}
		// getResponseCode sends the request, and any status of 300 or more fails the test.
		assertTrue(conn.getResponseCode() < 300);
	}

	@After
	public void removeUser() throws Exception
	{
		if (user != null)
		{
			// The empty path is the user's root, so this one request removes what the test stored.
			request("DELETE", "", null, null);
		}
	}

	@Test
	public void readsCalendarAndCards() throws Exception
	{
		// The calendar holds one event, whose SUMMARY "Planning" is checked below.
		request("PUT", "work.ics/", "text/calendar", "BEGIN:VCALENDAR\r\nVERSION:2.0\r\nPRODID:-//test//EN\r\n"
				+ "BEGIN:VEVENT\r\nUID:ev-1\r\nDTSTAMP:20260101T100000Z\r\nDTSTART:20260105T090000Z\r\n"
				+ "DTEND:20260105T100000Z\r\nSUMMARY:Planning\r\nEND:VEVENT\r\nEND:VCALENDAR\r\n");
		// Two cards in one body. Anna's X-WAB-GENDER:1 is what toPerson must turn into FEMALE; Bob
		// has only names.
		request("PUT", "contacts/", "text/vcard", "BEGIN:VCARD\r\nVERSION:3.0\r\nUID:anna-1\r\nFN:Anna Smith\r\n"
				+ "N:Smith;Anna;;;\r\nEMAIL;TYPE=INTERNET:anna@example.org\r\nX-WAB-GENDER:1\r\nEND:VCARD\r\n"
				+ "BEGIN:VCARD\r\nVERSION:3.0\r\nUID:bob-2\r\nFN:Bob Jones\r\nN:Jones;Bob;;;\r\nEND:VCARD\r\n");

		// the client adds ".ics" to the collection's URL
		Calendar cal = new CaldavClient(new URL(base + user + "/work/"), user, "pw").getCalendarIcs();
		// getComponent returns the first VEVENT, here the only one.
		Component event = cal.getComponent(Component.VEVENT);
		assertEquals("Planning", event.getProperty("SUMMARY").getValue());

		CarddavClient cards = new CarddavClient(new URL(base + user + "/contacts/"), user, "pw");
		ArrayList<String> hrefs = new ArrayList<String>();
		for (CardHeader header : cards.listCards())
		{
			// Only entries with an etag and an href ending in ".vcf" count as cards; the
			// unfiltered listInfo below reports 3 entries for the 2 cards.
			if (header.getEtag() != null && header.getID().toString().endsWith(".vcf"))
			{
				hrefs.add(header.getID().toString());
			}
		}
		assertEquals(2, hrefs.size());
		Collection<Properties> info = cards.listInfo();
		assertEquals(3, info.size());
		assertEquals(2, EzvcardHelper.loadVCards(cards).size());
		// Loading with an explicit list of hrefs fetches only those cards, here just the first.
		assertEquals(1, EzvcardHelper.loadVCards(cards, hrefs.subList(0, 1)).size());

		// The listing's order is not fixed, so Anna's card is the href that contains "anna".
		String anna = hrefs.get(0).contains("anna") ? hrefs.get(0) : hrefs.get(1);
		Person person = new EzvcardHelper(EzvcardHelper.loadVCard(cards, anna)).toPerson();
		assertEquals("Anna", person.getFirstName());
		assertEquals("Smith", person.getFamilyName());
		assertEquals(Person.Gender.FEMALE, person.getGender());

		// a card whose name the server writes percent-encoded loads as well
		request("PUT", "contacts/carl%20c.vcf", "text/vcard", "BEGIN:VCARD\r\nVERSION:3.0\r\nUID:carl-3\r\n"
				+ "FN:Carl Cole\r\nN:Cole;Carl;;;\r\nEND:VCARD\r\n");
		// Ends as the href that contains the encoded name "carl%20c"; other entries leave it
		// unchanged.
		String carl = null;
		for (CardHeader header : cards.listCards())
		{
			carl = header.getID().toString().contains("carl%20c") ? header.getID().toString() : carl;
		}
		// The encoded href is passed to loadVCard as it stands and must still load Carl's card.
		assertEquals("Cole", new EzvcardHelper(EzvcardHelper.loadVCard(cards, carl)).toPerson().getFamilyName());
		// an address without a street is written back as well
		SnailMailAddress town = new SnailMailAddress();
		town.setCity("Berlin");
		// convertBack builds a vCard address from a SnailMailAddress with only a city; its
		// locality must be that city.
		assertEquals("Berlin", EzvcardHelper.SNAILMAIL_CONVERTER.convertBack(town).getLocality());
	}
}
