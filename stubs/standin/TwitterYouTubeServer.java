/*
 * Stand-in for the Twitter REST API v1 and the YouTube GData v2 video feed, both closed. Not the
 * originals: a small HTTP server on 127.0.0.1 that does the calls' work locally. Point the
 * settings "twitter.url" at getTwitterURL() and "youtube.gdata.url" at getYouTubeURL().
 *
 * Twitter: users sign in with HTTP basic authorization; a user's first password is kept and
 * later requests must repeat it. POST statuses/update.json (form field "status", at most 140
 * characters) stores a status, GET statuses/user_timeline/USER.rss and
 * statuses/public_timeline.rss serve the stored statuses newest first (query "count", default
 * 20), GET account/rate_limit_status.json counts the caller's requests of the last hour against
 * 150, POST account/update_profile_image.json keeps the posted image.
 * YouTube: GET feeds/api/videos/ID serves the entry ID.xml of the video folder; any other GET
 * serves the file of that path in the video folder (thumbnails).
 *
 * Run alone: java standin.TwitterYouTubeServer PORT VIDEO_FOLDER
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class TwitterYouTubeServer
{
	private static final int HOURLY_LIMIT = 150;

	private static class Status
	{
		final long id;
		final String user;
		final String text;
		final Date date = new Date();

		Status(long id, String user, String text)
		{
			this.id = id;
			this.user = user;
			this.text = text;
		}
	}

	private final HttpServer server;
	private final File videoDir;
	private final List<Status> statuses = new ArrayList<Status>();
	private final Map<String, String> passwords = new HashMap<String, String>();
	private final Map<String, byte[]> profileImages = new HashMap<String, byte[]>();
	private final Map<String, List<Long>> requests = new HashMap<String, List<Long>>();

	public TwitterYouTubeServer(int port, File videoDir) throws IOException
	{
		this.videoDir = videoDir;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/twitter/", this::twitter);
		server.createContext("/", this::youTube);
	}

	public static void main(String[] args) throws IOException
	{
		TwitterYouTubeServer s = new TwitterYouTubeServer(Integer.parseInt(args[0]), new File(args[1]));
		s.start();
		System.out.println("twitter.url=" + s.getTwitterURL());
		System.out.println("youtube.gdata.url=" + s.getYouTubeURL());
	}

	public void start()
	{
		server.start();
	}

	public void stop()
	{
		server.stop(0);
	}

	public String getTwitterURL()
	{
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/twitter/";
	}

	public String getYouTubeURL()
	{
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/feeds/api/videos/";
	}

	public synchronized byte[] getProfileImage(String user)
	{
		return profileImages.get(user);
	}

	private synchronized void twitter(HttpExchange ex) throws IOException
	{
		String path = ex.getRequestURI().getPath().substring("/twitter/".length());
		Map<String, String> query = form(ex.getRequestURI().getRawQuery());
		String user = user(ex);
		if ("".equals(user))
		{
			send(ex, 401, "application/json", "{\"error\":\"Could not authenticate you.\"}");
			return;
		}
		String client = user != null ? user : ex.getRemoteAddress().getAddress().getHostAddress();
		List<Long> times = requests.computeIfAbsent(client, k -> new ArrayList<Long>());
		long now = System.currentTimeMillis();
		times.removeIf(t -> t < now - 3600000);
		times.add(now);

		if (path.equals("account/rate_limit_status.json"))
		{
			// This reply carries only remaining_hits and hourly_limit. Twitter's reply also gave
			// the reset time fields.
			send(ex, 200, "application/json", "{\"remaining_hits\":" + Math.max(0, HOURLY_LIMIT - times.size())
					+ ",\"hourly_limit\":" + HOURLY_LIMIT + "}");
		}
		else if (path.equals("statuses/update.json") && ex.getRequestMethod().equals("POST"))
		{
			String text = form(new String(body(ex), StandardCharsets.UTF_8)).get("status");
			if (user == null)
			{
				send(ex, 401, "application/json", "{\"error\":\"Could not authenticate you.\"}");
			}
			else if (text == null || text.isEmpty() || text.length() > 140)
			{
				send(ex, 403, "application/json", "{\"error\":\"Status is missing or over 140 characters.\"}");
			}
			else
			{
				// Status ids here are a counter that starts at 1. Twitter assigned its own large
				// ids.
				Status s = new Status(statuses.size() + 1, user, text);
				statuses.add(s);
				send(ex, 200, "application/json", "{\"id\":" + s.id + ",\"text\":\"" + json(text)
						+ "\",\"created_at\":\"" + date(s.date) + "\",\"user\":{\"screen_name\":\"" + json(user) + "\"}}");
			}
		}
		else if (path.equals("account/update_profile_image.json") && ex.getRequestMethod().equals("POST"))
		{
			byte[] body = body(ex);
			if (user == null)
			{
				send(ex, 401, "application/json", "{\"error\":\"Could not authenticate you.\"}");
			}
			else if (body.length < 6 || !new String(body, 0, 6, StandardCharsets.ISO_8859_1).equals("image="))
			{
				send(ex, 403, "application/json", "{\"error\":\"no image\"}");
			}
			else
			{
				byte[] image = new byte[body.length - 6];
				System.arraycopy(body, 6, image, 0, image.length);
				profileImages.put(user, image);
				send(ex, 200, "application/json", "{\"screen_name\":\"" + json(user) + "\"}");
			}
		}
		else if (path.equals("statuses/public_timeline.rss"))
		{
			send(ex, 200, "application/rss+xml; charset=utf-8", rss("Twitter public timeline", null, query));
		}
		else if (path.startsWith("statuses/user_timeline/") && path.endsWith(".rss"))
		{
			String name = path.substring("statuses/user_timeline/".length(), path.length() - 4);
			if (!passwords.containsKey(name))
			{
				send(ex, 404, "text/plain", "Not found");
			}
			else
			{
				send(ex, 200, "application/rss+xml; charset=utf-8", rss("Twitter / " + name, name, query));
			}
		}
		else
		{
			send(ex, 404, "text/plain", "Not found");
		}
	}

	/**
	 * Returns the signed in user, null if the request carries no authorization and "" if it
	 * carries a wrong one.
	 */
	private String user(HttpExchange ex)
	{
		String auth = ex.getRequestHeaders().getFirst("Authorization");
		if (auth == null || !auth.startsWith("Basic "))
		{
			return null;
		}
		String s = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8);
		int i = s.indexOf(':');
		if (i < 1)
		{
			return "";
		}
		String user = s.substring(0, i);
		// Any user name is accepted on its first request, and the password sent then is kept for
		// that name. Real Twitter checked credentials against existing accounts and rejected names
		// it did not know.
		String password = passwords.putIfAbsent(user, s.substring(i + 1));
		return password == null || password.equals(s.substring(i + 1)) ? user : "";
	}

	private String rss(String title, String user, Map<String, String> query)
	{
		int count = query.containsKey("count") ? Integer.parseInt(query.get("count")) : 20;
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss version=\"2.0\"><channel><title>")
				.append(xml(title)).append("</title><link>").append(getTwitterURL()).append(user == null ? "" : xml(user))
				.append("</link><description>").append(xml(title)).append("</description>");
		for (int i = statuses.size() - 1; i >= 0 && count > 0; i--)
		{
			Status s = statuses.get(i);
			if (user == null || user.equals(s.user))
			{
				String link = getTwitterURL() + xml(s.user) + "/statuses/" + s.id;
				sb.append("<item><title>").append(xml(s.user + ": " + s.text)).append("</title><description>")
						.append(xml(s.user + ": " + s.text)).append("</description><pubDate>").append(date(s.date))
						.append("</pubDate><guid>").append(link).append("</guid><link>").append(link).append("</link></item>");
				count--;
			}
		}
		return sb.append("</channel></rss>").toString();
	}

	private void youTube(HttpExchange ex) throws IOException
	{
		String path = ex.getRequestURI().getPath();
		File file;
		if (path.startsWith("/feeds/api/videos/"))
		{
			file = new File(videoDir, path.substring("/feeds/api/videos/".length()) + ".xml");
		}
		else
		{
			file = new File(videoDir, path.substring(1));
		}
		if (!file.getCanonicalPath().startsWith(videoDir.getCanonicalPath() + File.separator) || !file.isFile())
		{
			send(ex, path.startsWith("/feeds/") ? 400 : 404, "text/plain", "Invalid id");
			return;
		}
		String type = file.getName().endsWith(".xml") ? "application/atom+xml; charset=UTF-8"
				: Files.probeContentType(file.toPath());
		send(ex, 200, type == null ? "application/octet-stream" : type, Files.readAllBytes(file.toPath()));
	}

	private static Map<String, String> form(String s) throws IOException
	{
		Map<String, String> map = new HashMap<String, String>();
		if (s == null || s.isEmpty())
		{
			return map;
		}
		for (String pair : s.split("&"))
		{
			int i = pair.indexOf('=');
			if (i > 0)
			{
				map.put(URLDecoder.decode(pair.substring(0, i), "UTF-8"), URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
			}
		}
		return map;
	}

	private static byte[] body(HttpExchange ex) throws IOException
	{
		InputStream in = ex.getRequestBody();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) > 0;)
		{
			out.write(buf, 0, n);
		}
		return out.toByteArray();
	}

	private static String date(Date date)
	{
		SimpleDateFormat f = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
		f.setTimeZone(TimeZone.getTimeZone("GMT"));
		return f.format(date);
	}

	private static String xml(String s)
	{
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static String json(String s)
	{
		return s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n");
	}

	private static void send(HttpExchange ex, int code, String type, String text) throws IOException
	{
		send(ex, code, type.contains("charset") ? type : type + "; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange ex, int code, String type, byte[] data) throws IOException
	{
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
		OutputStream out = ex.getResponseBody();
		out.write(data);
		out.close();
	}
}
