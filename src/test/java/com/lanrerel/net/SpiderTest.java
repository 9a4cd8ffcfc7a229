/*
 * Starts an embedded HTTP server on a free loopback port and crawls a small site from it. The
 * handler answers every POST with "hello " plus the decoded text after the first '=' in the body,
 * serves the paths in the pages map as HTML, and returns 404 for anything else. The single test
 * crawls that site, scans a temporary folder of files for addresses, posts a form through CGI, and
 * checks URL parsing and text stripping. JUnit runs startServer and stopServer around each test,
 * so each run gets its own server, port and base URL.
 */
package com.lanrerel.net;

import static org.junit.Assert.assertEquals;

import com.lanrerel.net.mail.MailScanner;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.mail.internet.InternetAddress;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Crawl a small site served from 127.0.0.1 and a local folder, post a form with CGI.
 */
public class SpiderTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private HttpServer server;
	private String base;
	/**
	 * Maps each request path to its HTML and is read by the handler. The test also reuses two
	 * entries as file contents for the local folder. The links form the chain index, sub/b, c, d,
	 * and a.html links back to index.
	 */
	private final Map<String, String> pages = new HashMap<String, String>();

	@Before
	public void startServer() throws IOException
	{
		// The "#top" fragment is expected to be dropped, because found lists the page as
		// /sub/b.html. From /sub/b.html, "../c.html" resolves to /c.html, and "/d.html" resolves
		// against the server root.
		pages.put("/index.html", "<html><body><a href=\"a.html\">A</a> <a href=\"sub/b.html#top\">B</a>"
				+ "</body></html>");
		pages.put("/a.html", "<p>write to anna@example.org</p><a href=\"index.html\">home</a>");
		pages.put("/sub/b.html", "<p>bob@example.org</p><a href=\"../c.html\">C</a>");
		pages.put("/c.html", "<p>carl@example.org</p><a href=\"/d.html\">D</a>");
		pages.put("/d.html", "<p>dave@example.org</p>");
		// Port 0 lets the system pick a free port, and a backlog of 0 uses the system default.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			String page = pages.get(ex.getRequestURI().getPath());
			byte[] data;
			int code = 200;
			// The POST branch is checked before the page lookup, so a POST to any path gets 200,
			// including /form, which has no page.
			if (ex.getRequestMethod().equals("POST"))
			{
				String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
				// For a body such as name=Zo%C3%AB+%26+Co, the text after '=' decodes to "Zoë &
				// Co". If there is no '=', indexOf returns -1, so the whole body is decoded.
				data = ("hello " + URLDecoder.decode(body.substring(body.indexOf('=') + 1), "UTF-8"))
						.getBytes(StandardCharsets.UTF_8);
				ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
			}
			else if (page == null)
			{
				data = "not found".getBytes(StandardCharsets.UTF_8);
				code = 404;
			}
			else
			{
				data = page.getBytes(StandardCharsets.UTF_8);
				ex.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
			}
			// The length is the byte count, not the character count, so "Zoë" counts 4 bytes
			// because ë takes two in UTF-8.
			ex.sendResponseHeaders(code, data.length);
			OutputStream out = ex.getResponseBody();
			out.write(data);
			out.close();
		});
		server.start();
		// The base URL is built after start from the port actually bound.
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void stopServer()
	{
		server.stop(0);
	}

	/**
	 * Collects only the address strings into a set, so comparisons ignore order, personal names
	 * and duplicates.
	 */
	private static Set<String> names(Iterable<InternetAddress> list)
	{
		Set<String> set = new HashSet<String>();
		for (InternetAddress a : list)
		{
			set.add(a.getAddress());
		}
		return set;
	}

	@Test
	public void crawlsSitesAndPostsForm() throws IOException
	{
		// links of pages up to depth 2 are followed: c.html (depth 3) is visited, d.html is not
		MailScanner scanner = new MailScanner(2, 10);
		List<URL> found = new Spider(base + "/index.html").crawl(scanner, 1);
		assertEquals(new HashSet<String>(Arrays.asList("anna@example.org", "bob@example.org", "carl@example.org")),
				names(scanner.getAddresses()));
		// The list is compared in order, and the start page is absent even though a.html links
		// back to it.
		assertEquals(Arrays.asList(new URL(base + "/a.html"), new URL(base + "/sub/b.html"), new URL(base + "/c.html")),
				found);

		File dir = tmp.newFolder("web");
		new File(dir, "sub").mkdir();
		// The folder holds index.html and sub/b.htm. The expected set shows that the .htm file in
		// a subfolder is scanned, while eve in notes.txt is not picked up.
		Files.write(new File(dir, "index.html").toPath(), pages.get("/a.html").getBytes(StandardCharsets.UTF_8));
		Files.write(new File(dir, "sub/b.htm").toPath(), pages.get("/sub/b.html").getBytes(StandardCharsets.UTF_8));
		Files.write(new File(dir, "notes.txt").toPath(), "eve@example.org".getBytes(StandardCharsets.UTF_8));
		assertEquals(new HashSet<String>(Arrays.asList("anna@example.org", "bob@example.org")),
				names(Arrays.asList(MailScanner.scanForAddresses(new LocalWeb(dir)))));

		CGI cgi = new CGI(base + "/form", "UTF-8");
		// The reply "hello Zoë & Co" shows that CGI encodes the value, so the ë survives and the &
		// is not read as a field separator.
		assertEquals(200, cgi.post("name", "Zoë & Co"));
		assertEquals("hello Zoë & Co", cgi.getResponseAsString());

		Spider spider = new Spider(new URL("https://www.youtube.com/watch?v=abc%20d&t=1"));
		assertEquals("youtube.com", spider.getDomainName());
		// The %20 in the query value comes back decoded as a space.
		assertEquals("abc d", spider.getParameter("v"));
		// Script content is removed and inline tags add no break, so "a" and "b" join. The
		// separator goes between the two paragraphs.
		assertEquals("ab\nc", spider.stripText(new StringReader("<p>a<b>b</b></p><script>x()</script><p>c</p>"), "\n"));
	}
}
