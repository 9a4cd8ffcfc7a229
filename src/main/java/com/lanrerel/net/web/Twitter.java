/*
 * Client for a microblogging web API whose base address comes from the "twitter.url" setting.
 * getRateLimitStatus, updateStatus and the byte-array updateProfileImage send basic authorization
 * from the stored user and password through CGI, keep the raw response body in lastStatus, and
 * return a count or the HTTP code. The other updateProfileImage variants turn their input into
 * bytes and pass it on to that method. Timeline methods are static, send no credentials and return
 * the RSS feed as an RSSHandler, or as Tweed objects wrapping its items. Synchronized instance
 * methods lock the instance and synchronized static methods lock the class, so the two groups do
 * not exclude each other.
 */
package com.lanrerel.net.web;

import com.lanrerel.Settings;
import com.lanrerel.ThirdParty;
import com.lanrerel.Todo;
import com.lanrerel.calendar.CalendarHelper;
import com.lanrerel.image.ImageUtils;
import com.lanrerel.io.MyFile;
import com.lanrerel.net.CGI;
import com.lanrerel.net.Spider;
import com.lanrerel.util.FormatException;
import com.lanrerel.util.Strings;

import java.awt.Image;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;

import javax.imageio.ImageIO;

import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.InputSource;

@ThirdParty("org.json")
@Todo("switch to OAuth")
public class Twitter {

	public static enum Format {
		xml, json, rss, atom
	}

	/**
	 * Read once when the class loads; request paths are appended to it directly, e.g.
	 * "statuses/update.json".
	 */
	private static String baseUrl = Settings.getProperty("twitter.url", "https://api.twitter.com/");
	private String user;
	transient private char[] password;
	/**
	 * Raw response body of the latest rate-limit or update call made on this instance; null until
	 * one is made.
	 */
	private String lastStatus;

	public Twitter() {
		// Both settings must be present; a missing password setting fails on toCharArray with
		// NullPointerException.
		this(Settings.getProperty("twitter.user"), Settings
				.getProperty("twitter.password").toCharArray());
	}

	public Twitter(String user, char[] password) {
		if (user == null || password == null) {
			throw new NullPointerException();
		}

		this.user = user;
		this.password = password;
	}

	public String getUser() {
		return user;
	}

	synchronized public int getRateLimitStatus() throws IOException {
		// Format.json concatenates as its name, giving "account/rate_limit_status.json" after the
		// base address.
		String url = baseUrl + "account/rate_limit_status." + Format.json;

		CGI cgi = new CGI(url, "UTF-8");
		cgi.setAuthorization(user, password);
		cgi.setSendContentLength(true);
		int code = cgi.get();
		// Any answer other than 200 yields -1 rather than an exception.
		if (code != 200) {
			return -1;
		}

		lastStatus = cgi.getResponseAsString();

		try {
			JSONObject json = new JSONObject(cgi.getResponseAsString());
			// remaining_hits is read as text and parsed, so a non-integer value throws
			// NumberFormatException.
			return Integer.parseInt(json.get("remaining_hits").toString());
		} catch (JSONException ex) {
			throw new RuntimeException(ex);
		}
	}

	synchronized public int getRateLimitStatusForIP() throws IOException {
		String url = baseUrl + "account/rate_limit_status." + Format.json;

		CGI cgi = new CGI(url, "UTF-8");
		// Same request as getRateLimitStatus but without credentials.
		cgi.setSendContentLength(true);
		int code = cgi.get();
		if (code != 200) {
			return -1;
		}

		lastStatus = cgi.getResponseAsString();

		try {
			JSONObject json = new JSONObject(cgi.getResponseAsString());
			return Integer.parseInt(json.get("remaining_hits").toString());
		} catch (JSONException ex) {
			throw new RuntimeException(ex);
		}
	}

	public static RSSHandler getPublicTimelineHandler() throws IOException,
			FormatException {
		String url = baseUrl + "statuses/public_timeline."
				+ Format.rss.name();
		return new RSSHandler(new URL(url));
	}

	public static RSSHandler getUserTimelineHandler(String user)
			throws IOException, FormatException {
		return getUserTimelineHandler(user, 20);
	}

	public static RSSHandler getUserTimelineHandler(String user, Date since)
			throws IOException, FormatException {
		return getUserTimelineHandler(user, 20, since);
	}

	public static RSSHandler getUserTimelineHandler(String user, int count)
			throws IOException, FormatException {
		return getUserTimelineHandler(user, count, null);
	}

	synchronized public static RSSHandler getUserTimelineHandler(String user,
			int count, Date since) throws IOException, FormatException {
		// count must be 0 to 200 inclusive, so 201 throws; with 20 the path ends
		// "statuses/user_timeline/name.rss?count=20".
		if (count < 0 || count > 200) {
			throw new IllegalArgumentException("count invalid: " + count);
		}

		String url = baseUrl + "statuses/user_timeline/" + user + "."
				+ Format.rss.name() + "?count=" + count;
		if (since != null) {
			// The date goes through format and is URL-encoded before it joins the query string.
			url += "&since=" + Strings.encodeURL(format(since));
		}
		Spider spider = new Spider(url);

		// The body is decoded as UTF-8 first and parsed from a reader, so the parser does not pick
		// the encoding itself.
		return new RSSHandler(new InputSource(new StringReader(
				spider.getContentAsString("UTF-8"))));
	}

	synchronized public static Tweed[] getTweeds(String user, int count,
			Date since) throws IOException, FormatException {
		RSSHandler handler = getUserTimelineHandler(user, count, since);
		ArrayList<Tweed> list = new ArrayList<Tweed>();
		// getChannel gives the first channel; each of its items becomes one Tweed, in feed order.
		for (RSSItem item : handler.getChannel().getItems()) {
			list.add(new Tweed(item));
		}
		return list.toArray(new Tweed[list.size()]);
	}

	public static String format(Date date) {
		return CalendarHelper.IETF_DATE_FORMAT.format(date);
	}

	synchronized public int updateStatus(String msg) throws IOException {
		checkMessage(msg);

		String url = baseUrl + "statuses/update." + Format.json;

		CGI cgi = new CGI(url, "UTF-8");
		cgi.setSendContentLength(true);
		cgi.setAuthorization(user, password);
		// Sends the message as the "status" form field; whatever HTTP code comes back is returned,
		// and the body is kept in lastStatus.
		int code = cgi.post("status", msg);

		lastStatus = cgi.getResponseAsString();

		return code;
	}

	protected void checkMessage(String msg) throws IllegalArgumentException {
		// Allows up to 160 characters; 161 throws.
		if (msg.length() > 160) {
			throw new IllegalArgumentException("message too long");
		}
	}

	public int updateProfileImage(Image image) throws IOException {
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		// The image is re-encoded as JPEG before upload; an image JPEG cannot hold, such as one
		// with alpha, is refused rather than uploaded empty.
		if (!ImageIO.write(ImageUtils.renderImage(image), "jpg", stream)) {
			throw new IOException("no JPEG writer for this image");
		}
		return updateProfileImage(stream.toByteArray());
	}

	public int updateProfileImage(File file) throws IOException {
		// File and URL variants upload the raw bytes as they are, without JPEG re-encoding.
		return updateProfileImage(new MyFile(file).getContentAsBytes());
	}

	public int updateProfileImage(URL url) throws IOException {
		return updateProfileImage(new Spider(url).getBytes());
	}

	protected void checkImageData(byte[] imageData)
			throws IllegalArgumentException {
		// The limit counts bytes: 800000 passes, 800001 throws.
		if (imageData.length > 800000) {
			throw new IllegalArgumentException("image too large");
		}
	}

	@Todo
	synchronized public int updateProfileImage(byte[] imageData)
			throws IOException {
		// Size is checked before any request is built.
		checkImageData(imageData);

		String url = baseUrl + "account/update_profile_image." + Format.json;
		// ISO-8859-1 maps each byte to one char and back, so the image bytes are sent unchanged.
		CGI cgi = new CGI(url, "ISO-8859-1");
		cgi.setAuthorization(user, password);
		// The body is the "image=" prefix followed directly by the image bytes.
		int code = cgi.post("image=" + new String(imageData, "ISO-8859-1"));

		lastStatus = cgi.getResponseAsString();

		return code;
	}

	public String getLastStatus() {
		return lastStatus;
	}
}
