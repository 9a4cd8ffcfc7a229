package com.lanrerel.net;

import com.lanrerel.io.Data;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Calls a CGI script or any other HTTP resource: a GET, or a POST of form data, and keeps the
 * status code and the answer of the last call. Form values are encoded with the given encoding.
 */
public class CGI
{
	private static final Pattern CHARSET = Pattern.compile("charset\\s*=\\s*\"?([\\w.:-]+)",
			Pattern.CASE_INSENSITIVE);

	private final URL url;
	private final String encoding;
	private String authorization;
	private boolean sendContentLength;
	private byte[] response = new byte[0];
	private String responseCharset;

	public CGI(String url) throws MalformedURLException
	{
		this(url, "UTF-8");
	}

	public CGI(String url, String encoding) throws MalformedURLException
	{
		this.url = new URL(url);
		this.encoding = encoding;
	}

	/**
	 * Sends the user and password as HTTP basic authorization with each call.
	 */
	public void setAuthorization(String user, char[] password)
	{
		String s = user + ":" + new String(password);
		authorization = "Basic " + Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Whether a POST announces the length of its body; otherwise the body is sent in chunks.
	 */
	public void setSendContentLength(boolean sendContentLength)
	{
		this.sendContentLength = sendContentLength;
	}

	/**
	 * Sends a GET request and returns the status code.
	 */
	public int get() throws IOException
	{
		HttpURLConnection conn = open();
		conn.setRequestMethod("GET");
		return answer(conn);
	}

	/**
	 * Posts one form field and returns the status code.
	 */
	public int post(String name, String value) throws IOException
	{
		return post(URLEncoder.encode(name, encoding) + "=" + URLEncoder.encode(value, encoding));
	}

	/**
	 * Posts the body as form data, as it is, and returns the status code.
	 */
	public int post(String body) throws IOException
	{
		byte[] data = body.getBytes(encoding);
		HttpURLConnection conn = open();
		conn.setRequestMethod("POST");
		conn.setDoOutput(true);
		conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=" + encoding);
		if (sendContentLength)
		{
			conn.setFixedLengthStreamingMode(data.length);
		}
		else
		{
			conn.setChunkedStreamingMode(0);
		}
		OutputStream out = conn.getOutputStream();
		try
		{
			out.write(data);
		}
		finally
		{
			out.close();
		}
		return answer(conn);
	}

	private HttpURLConnection open() throws IOException
	{
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		if (authorization != null)
		{
			conn.setRequestProperty("Authorization", authorization);
		}
		return conn;
	}

	private int answer(HttpURLConnection conn) throws IOException
	{
		int code = conn.getResponseCode();
		InputStream in = code < 400 ? conn.getInputStream() : conn.getErrorStream();
		response = in == null ? new byte[0] : Data.toByteArray(in);
		String type = conn.getContentType();
		Matcher m = CHARSET.matcher(type == null ? "" : type);
		responseCharset = m.find() ? m.group(1) : null;
		conn.disconnect();
		return code;
	}

	/**
	 * Returns the answer of the last call, decoded with the charset the server named or else
	 * with this CGI's encoding.
	 */
	public String getResponseAsString() throws IOException
	{
		return new String(response, responseCharset == null ? encoding : responseCharset);
	}
}
