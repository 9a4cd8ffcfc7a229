package com.lanrerel.net;

import com.lanrerel.io.Data;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.text.BadLocationException;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.parser.ParserDelegator;

/**
 * Reads a resource from a URL (http, https, file...), optionally with basic
 * authentication, gives its content as bytes or text, strips HTML to plain
 * text and crawls the links of HTML pages guided by a {@link CrawlerSetting}.
 */
public class Spider
{
	private static final Pattern CHARSET = Pattern.compile(
			"charset\\s*=\\s*[\"']?([\\w.:-]+)", Pattern.CASE_INSENSITIVE);

	/**
	 * A URL found while crawling, with the page that linked to it and its depth.
	 */
	public static class URLWrapper
	{
		private final URL url;
		private final URL referer;
		private final int depth;

		public URLWrapper(URL url, URL referer, int depth)
		{
			this.url = url;
			this.referer = referer;
			this.depth = depth;
		}

		@Override
		public String toString()
		{return url + " (depth " + depth + ")";}
	}

	private URL url;
	private String user;
	private transient char[] password;
	private String contentType;

	public Spider()
	{
	}

	public Spider(String url) throws MalformedURLException
	{
		this(new URL(url));
	}

	public Spider(URL url)
	{
		this.url = url;
	}

	public void setURL(URL url)
	{
		this.url = url;
		contentType = null;
	}

	/**
	 * Sends the user and password as HTTP basic authorization with every following request to
	 * the protocol, host and port of this spider's URL.
	 */
	public void setBasicAuthentication(String user, char[] password)
	{
		this.user = user;
		this.password = password;
	}

	public InputStream getInputStreamUsingBasicAuthorization(String user, char[] password)
			throws IOException
	{
		setBasicAuthentication(user, password);
		return openConnection(url).getInputStream();
	}

	private URLConnection openConnection(URL u) throws IOException
	{
		URLConnection conn = u.openConnection();
		if (user != null && conn instanceof HttpURLConnection && sameOrigin(u))
		{
			String s = user + ":" + new String(password);
			conn.setRequestProperty("Authorization", "Basic "
					+ Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8)));
		}
		return conn;
	}

	private boolean sameOrigin(URL u)
	{
		return url != null && u.getProtocol().equalsIgnoreCase(url.getProtocol())
				&& u.getHost().equalsIgnoreCase(url.getHost())
				&& (u.getPort() == -1 ? u.getDefaultPort() : u.getPort())
						== (url.getPort() == -1 ? url.getDefaultPort() : url.getPort());
	}

	public byte[] getBytes() throws IOException
	{
		return read(url);
	}

	private byte[] read(URL u) throws IOException
	{
		URLConnection conn = openConnection(u);
		InputStream in = conn.getInputStream();
		contentType = conn.getContentType();
		return Data.toByteArray(in);
	}

	/**
	 * Returns the charset of the resource as its server names it in the content type or, for
	 * HTML, as a meta tag declares it; null if neither does.
	 */
	public String getCharset() throws IOException
	{
		return getCharset(getBytes());
	}

	private String getCharset(byte[] data)
	{
		if (contentType != null)
		{
			Matcher m = CHARSET.matcher(contentType);
			if (m.find())
			{
				return m.group(1);
			}
		}
		if (contentType == null || contentType.contains("html") || contentType.contains("xml"))
		{
			String head = new String(data, 0, Math.min(data.length, 4096), StandardCharsets.ISO_8859_1);
			Matcher m = CHARSET.matcher(head);
			if (m.find())
			{
				return m.group(1);
			}
			m = Pattern.compile("<\\?xml[^>]*encoding=[\"']([\\w.:-]+)").matcher(head);
			if (m.find())
			{
				return m.group(1);
			}
		}
		return null;
	}

	/**
	 * Returns the content decoded with its own charset, UTF-8 if it names none.
	 */
	public String getContentAsString() throws IOException
	{
		byte[] data = getBytes();
		String charset = getCharset(data);
		return new String(data, charset == null ? "UTF-8" : charset);
	}

	public String getContentAsString(String charset) throws IOException
	{
		return new String(getBytes(), charset);
	}

	/**
	 * Returns the last part of the URL's path, e.g. "logo.png" for http://host/img/logo.png?x=1.
	 */
	public String getFileName()
	{
		String path = url.getPath();
		return path.substring(path.lastIndexOf('/') + 1);
	}

	/**
	 * Returns the host without its sub domains, e.g. "youtube.com" for www.youtube.com; an IP
	 * address is returned as it is.
	 */
	public String getDomainName()
	{
		String host = url.getHost();
		if (host.matches("[0-9.]+") || host.indexOf(':') >= 0)
		{
			return host;
		}
		int i = host.lastIndexOf('.');
		if (i > 0)
		{
			i = host.lastIndexOf('.', i - 1);
		}
		return host.substring(i + 1);
	}

	/**
	 * Returns the decoded value of the query parameter or null if the URL has none of that name.
	 */
	public String getParameter(String name)
	{
		String query = url.getQuery();
		if (query == null)
		{
			return null;
		}
		try
		{
			for (String pair : query.split("&"))
			{
				int i = pair.indexOf('=');
				String key = i < 0 ? pair : pair.substring(0, i);
				if (URLDecoder.decode(key, "UTF-8").equals(name))
				{
					return i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), "UTF-8");
				}
			}
		}
		catch (UnsupportedEncodingException ex)
		{
			throw new RuntimeException(ex);
		}
		return null;
	}

	/**
	 * Returns the text of an HTML document without tags, scripts and styles; block elements and
	 * line breaks end a line with lineSep.
	 */
	public String stripText(Reader reader, final String lineSep) throws IOException
	{
		final StringBuilder sb = new StringBuilder();
		HTMLEditorKit.ParserCallback callback = new HTMLEditorKit.ParserCallback()
		{
			int hidden;

			void newLine()
			{
				if (sb.length() > 0 && !endsWithLineSep())
				{
					sb.append(lineSep);
				}
			}

			boolean endsWithLineSep()
			{
				return sb.length() >= lineSep.length()
						&& sb.substring(sb.length() - lineSep.length()).equals(lineSep);
			}

			@Override
			public void handleText(char[] data, int pos)
			{
				if (hidden == 0)
				{
					sb.append(data);
				}
			}

			@Override
			public void handleStartTag(HTML.Tag t, MutableAttributeSet a, int pos)
			{
				if (t == HTML.Tag.SCRIPT || t == HTML.Tag.STYLE || t == HTML.Tag.TITLE)
				{
					hidden++;
				}
				else if (t.isBlock() || t.breaksFlow())
				{
					newLine();
				}
			}

			@Override
			public void handleEndTag(HTML.Tag t, int pos)
			{
				if (t == HTML.Tag.SCRIPT || t == HTML.Tag.STYLE || t == HTML.Tag.TITLE)
				{
					hidden--;
				}
				else if (t.isBlock() || t.breaksFlow())
				{
					newLine();
				}
			}

			@Override
			public void handleSimpleTag(HTML.Tag t, MutableAttributeSet a, int pos)
			{
				if (t.breaksFlow())
				{
					if (t == HTML.Tag.BR)
					{
						sb.append(lineSep);
					}
					else
					{
						newLine();
					}
				}
			}
		};
		new ParserDelegator().parse(reader, callback, true);
		return sb.toString().trim();
	}

	/**
	 * Parses HTML into a document that a JEditorPane can show; relative references resolve
	 * against this spider's URL if it has one.
	 */
	public HTMLDocument getHTMLDocument(Reader reader) throws IOException
	{
		HTMLEditorKit kit = new HTMLEditorKit();
		HTMLDocument doc = (HTMLDocument) kit.createDefaultDocument();
		doc.putProperty("IgnoreCharsetDirective", Boolean.TRUE);
		if (url != null)
		{
			doc.setBase(url);
		}
		try
		{
			kit.read(reader, doc, 0);
		}
		catch (BadLocationException ex)
		{
			throw new IOException(ex);
		}
		return doc;
	}

	/**
	 * Crawls breadth first from this spider's URL, which gets the given depth, each link one
	 * more than its page. Every page is visited once; the setting decides which pages are
	 * results and from which pages links are followed.
	 *
	 * @return the URLs that matched the setting's criteria, in the order visited
	 */
	public List<URL> crawl(CrawlerSetting setting, int depth)
	{
		List<URL> result = new ArrayList<URL>();
		List<URL> closed = new ArrayList<URL>();
		List<URLWrapper> search = new ArrayList<URLWrapper>();
		search.add(new URLWrapper(url, null, depth));
		while (!search.isEmpty())
		{
			URLWrapper w = search.remove(0);
			if (closed.contains(w.url))
			{
				continue;
			}
			closed.add(w.url);
			if (setting.matchesCriteria(w.url, w.referer, w.depth, result, closed))
			{
				result.add(w.url);
			}
			if (setting.followLinks(w.url, w.referer, w.depth, result, closed, search))
			{
				for (URL link : getLinks(w.url))
				{
					if (!closed.contains(link))
					{
						search.add(new URLWrapper(link, w.url, w.depth + 1));
					}
				}
			}
		}
		return result;
	}

	/**
	 * Returns the http, https and file links of the HTML page at the URL, without fragments; a
	 * page that cannot be read or is no HTML has none.
	 */
	private List<URL> getLinks(final URL page)
	{
		final List<URL> links = new ArrayList<URL>();
		byte[] data;
		try
		{
			data = read(page);
		}
		catch (IOException ex)
		{
			return links;
		}
		if (contentType != null && !contentType.contains("html"))
		{
			return links;
		}
		String charset = getCharset(data);
		HTMLEditorKit.ParserCallback callback = new HTMLEditorKit.ParserCallback()
		{
			void add(MutableAttributeSet a, HTML.Attribute attribute)
			{
				Object href = a.getAttribute(attribute);
				if (href == null)
				{
					return;
				}
				try
				{
					URL u = getURLFromLink(href.toString(), page);
					String p = u.getProtocol();
					if (p.equals("http") || p.equals("https") || p.equals("file"))
					{
						u = new URL(u.getProtocol(), u.getHost(), u.getPort(), u.getFile());
						if (!links.contains(u))
						{
							links.add(u);
						}
					}
				}
				catch (MalformedURLException ignore)
				{
				}
			}

			@Override
			public void handleStartTag(HTML.Tag t, MutableAttributeSet a, int pos)
			{
				if (t == HTML.Tag.A)
				{
					add(a, HTML.Attribute.HREF);
				}
			}

			@Override
			public void handleSimpleTag(HTML.Tag t, MutableAttributeSet a, int pos)
			{
				if (t == HTML.Tag.AREA)
				{
					add(a, HTML.Attribute.HREF);
				}
				else if (t == HTML.Tag.FRAME)
				{
					add(a, HTML.Attribute.SRC);
				}
			}
		};
		try
		{
			Reader reader = new InputStreamReader(new ByteArrayInputStream(data),
					charset == null ? "UTF-8" : charset);
			new ParserDelegator().parse(reader, callback, true);
		}
		catch (IOException ignore)
		{
		}
		return links;
	}

	/**
	 * Resolves a link as written in a page against the page's URL; without a base the link must
	 * be absolute.
	 */
	public static URL getURLFromLink(String link, URL base) throws MalformedURLException
	{
		link = link.trim();
		if (base == null)
		{
			return new URL(link);
		}
		return new URL(base, link);
	}
}
