/*
 * Class-level setup writes a video entry file and two HTML pages into a class-wide temporary
 * folder. It starts a local server for the Twitter and YouTube requests on a free port and gives
 * the classes that server and the page folder through system properties. The tests parse RSS from
 * a file, post and read statuses, build an RSS menu, load video metadata, query GoogleWrapper over
 * the local pages, and upload profile images. The server and properties are shared by all test
 * methods, so each method posts under a different user name.
 */
package com.lanrerel.net.web;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanrerel.net.GoogleWrapper;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.xml.sax.InputSource;

import standin.TwitterYouTubeServer;

/**
 * RSS from a file and from a local server; GoogleWrapper, Twitter and YouTubeVideo against
 * their stand-ins on this machine.
 */
public class WebServicesTest
{
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	private static TwitterYouTubeServer server;

	@BeforeClass
	public static void startStandIns() throws Exception
	{
		File videos = tmp.newFolder("videos");
		// The file is named after the video ID used below, and the server answers from this
		// folder.
		Files.write(new File(videos, "dQw4w9WgXcQ.xml").toPath(), ("<?xml version='1.0' encoding='UTF-8'?>"
				+ "<entry xmlns='http://www.w3.org/2005/Atom' xmlns:yt='http://gdata.youtube.com/schemas/2007'>"
				+ "<published>2009-10-25T06:57:33.000Z</published><updated>2012-01-01T10:00:00.000Z</updated>"
				+ "<title>Local clip</title><author><name>someone</name></author>"
				+ "<yt:statistics favoriteCount='0' viewCount='4711'/></entry>").getBytes(StandardCharsets.UTF_8));
		// Port 0 picks a free port. The URLs are read back from the server after it starts.
		server = new TwitterYouTubeServer(0, videos);
		server.start();
		// These are set before any test runs, so the classes under test are given the local
		// server's URLs.
		System.setProperty("twitter.url", server.getTwitterURL());
		System.setProperty("youtube.gdata.url", server.getYouTubeURL());

		File pages = tmp.newFolder("pages");
		Files.write(new File(pages, "beans.html").toPath(),
				"<html><body>Coffee beans, roasted coffee and more coffee</body></html>".getBytes(StandardCharsets.UTF_8));
		Files.write(new File(pages, "tea.html").toPath(),
				"<html><body>Green tea; coffee is elsewhere</body></html>".getBytes(StandardCharsets.UTF_8));
		System.setProperty("google.search.dir", pages.getPath());
	}

	@AfterClass
	public static void stopStandIns()
	{
		server.stop();
	}

	@Test
	public void readsFeedsAndCallsWebServices() throws Exception
	{
		File feed = tmp.newFile("feed.rss");
		Files.write(feed.toPath(), ("<?xml version='1.0'?><rss version='2.0'><channel><title>News</title>"
				+ "<link>http://127.0.0.1/</link><description>d</description><item><title>First</title>"
				+ "<link>http://127.0.0.1/1</link></item><item><title>Second</title></item></channel></rss>")
				.getBytes(StandardCharsets.UTF_8));
		RSSChannel channel = new RSSHandler(feed).getChannel();
		assertEquals("News", channel.getTitle());
		// The second item has no link but still counts as an item.
		assertEquals(2, channel.getItems().length);
		assertEquals("Second", channel.getItems()[1].getTitle());

		Twitter twitter = new Twitter("alice", "pw".toCharArray());
		assertEquals(200, twitter.updateStatus("first post"));
		assertEquals(200, twitter.updateStatus("second post"));
		// Statuses come newest first, so tweeds[0] is "second post". A limit of 1 returns a single
		// status.
		Tweed[] tweeds = Twitter.getTweeds("alice", 20, null);
		assertEquals(2, tweeds.length);
		assertEquals("alice", tweeds[0].getUser());
		assertEquals("second post", tweeds[0].getMessage());
		assertEquals(1, Twitter.getTweeds("alice", 1, null).length);
		final List<String> clicked = new ArrayList<String>();
		// The public timeline has two items with titles of the form "user: message". Item 1 is the
		// older one, and clicking it passes that item to the listener.
		RSSMenu menu = new RSSMenu(Twitter.getPublicTimelineHandler().getChannel(), (ev, item) -> clicked.add(item.getTitle()));
		assertEquals(2, menu.getItemCount());
		menu.getItem(1).doClick();
		assertEquals(Arrays.asList("alice: first post"), clicked);
		// The remaining count reported after the calls above is expected to be below 150.
		assertTrue(twitter.getRateLimitStatus() < 150);

		YouTubeVideo video = new YouTubeVideo(YouTubeVideo.extractID("http://www.youtube.com/watch?v=dQw4w9WgXcQ"));
		assertEquals("Local clip", video.getTitle());
		assertEquals(4711, video.getViewCount());

		GoogleWrapper google = new GoogleWrapper("local-key");
		// "coffee" occurs in both pages, giving 2 results. tea.html comes second for "coffee",
		// giving rank 2. "roasted" occurs only in beans.html, so tea.html is not found within 10
		// results and gives 0.
		assertEquals(2, google.numberOfResults("coffee"));
		assertEquals(2, google.pageRank("tea.html", "coffee", 10));
		assertEquals(0, google.pageRank("tea.html", "roasted", 10));
		assertEquals("coffee beans", google.spell("cofee beans"));
		// Results carry file URIs of the local pages, which are turned back into files to compare
		// their names.
		assertEquals("tea.html", new File(new URI(google.search("green tea").getResultElements()[0].getURL())).getName());
	}

	@Test
	public void uploadsProfileImageUnchanged() throws Exception
	{
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
		assertEquals(200, new Twitter("carol", "pw".toCharArray()).updateProfileImage(jpeg.toByteArray()));
		// The uploaded JPEG bytes must reach the server unchanged.
		assertArrayEquals(jpeg.toByteArray(), server.getProfileImage("carol"));
	}

	@Test(expected = IOException.class)
	public void refusesImageThatJPEGCannotHold() throws Exception
	{
		// This image has an alpha channel. The overload that takes an image is expected to fail
		// with IOException rather than upload it.
		new Twitter("dave", "pw".toCharArray()).updateProfileImage(new BufferedImage(8, 8, BufferedImage.TYPE_INT_ARGB));
	}

	@Test
	public void keepsSuppliedVideoContent() throws Exception
	{
		YouTubeVideo video = new YouTubeVideo("dQw4w9WgXcQ");
		// The content is supplied directly rather than fetched, and its title is the one reported.
		video.loadContentFrom(new InputSource(new StringReader("<entry><title>Supplied clip</title></entry>")));
		assertEquals("Supplied clip", video.getTitle());
	}
}
