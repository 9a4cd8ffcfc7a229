package com.lanrerel.webdav;

import com.lanrerel.ThirdParty;
import com.lanrerel.io.Data;
import com.lanrerel.net.Spider;
import com.lanrerel.util.XmlHelper;
import com.lanrerel.util.logging.ConsoleLog;
import com.lanrerel.util.logging.LoggerHandler;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.AuthCache;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.BasicAuthCache;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Wraps the underlying HTTP module to provide authentication
 * and simplified access to WebDav HTTP methods like PROPFIND or REPORT.
 */
@ThirdParty("Apache Commons HttpClient (org.apache.http)")
public class WebdavClient {
	/**
	 * Holds strong references to the configured loggers. The logging framework keeps loggers only
	 * weakly, so without them the FINEST level could be lost.
	 */
	private ArrayList<Logger> loggerList = new ArrayList<Logger>();
	private URL url;
	private String username;
	private String password;
	private String charset = "UTF-8";
	
	public WebdavClient(URL url, String username, String password) {
		this.url = url;
		this.username = username;
		this.password = password;
	}
	
	/**
	 * @return Returns the server URL of this WebDAV client
	 */
	public URL getUrl() {
		return url;
	}
	
	protected synchronized void setUrl(URL url) {
		this.url = url;
	}
	
	public String getCharset() {
		return charset;
	}
	
	public synchronized void setCharset(String charset) {
		this.charset = charset;
	}
	
	public String getUsername() {
		return username;
	}
	
	public synchronized void setUsername(String username) {
		this.username = username;
	}
	
	public String getPassword() {
		return password;
	}
	
	public synchronized void setPassword(String password) {
		this.password = password;
	}
	
	/**
	 * Enables the output of detailed information
	 * about the http transfers to the console
	 */
	public synchronized void initHttpConsoleLogging() {
		loggerList.clear();
    	String[] loggerNames = 
    		{"org.apache.http.wire", "org.apache.http.headers", "org.apache.http.impl.client"};
		for (String name : loggerNames) {
			Logger logger = Logger.getLogger(name);
			logger.setLevel(Level.FINEST);
			for (Handler handler : logger.getHandlers()) {
				if (handler instanceof LoggerHandler) {
					logger.removeHandler(handler);
				}
			}
			logger.addHandler(new LoggerHandler(new ConsoleLog(
					name.substring(name.lastIndexOf(".")+1, name.length()))));
			loggerList.add(logger);
		}
	}
	
	/**
	 * Performs a GET request on the specified WebDAV url
	 * and returns the downloaded content as a String
	 * 
	 * @param url The complete target URL to fetch from
	 * @return The downloaded content
	 * @throws IOException
	 */
	public String getUrlContent(URL url) throws IOException {
		Spider spider = new Spider(url);
		// The password must be non-null here, or toCharArray() throws.
		spider.setBasicAuthentication(getUsername(), getPassword().toCharArray());
		return spider.getContentAsString(getCharset());
	}
	
	/**
	 * Performs a PROPFIND request on the WebDAV url of this client
	 * with the specified XML request and returns the resulting
	 * XML response as an XmlHelper
	 * 
	 * @param requestXml The request XML to send as a string
	 * @throws IOException
	 * @throws SAXException
	 * @throws ParserConfigurationException
	 * @throws URISyntaxException 
	 */
	public XmlHelper propfind(String requestXml) throws IOException, SAXException, 
			ParserConfigurationException, URISyntaxException {
		HttpProfind request = new HttpProfind(getUrl().toURI());
		HttpEntity entity = new StringEntity(requestXml, "UTF-8");
		request.setHeader("Content-Type", "application/xml");
		// Depth 1 covers the collection itself and its direct members only.
		request.setHeader("Depth", "1");
		request.setEntity(entity);
		return getXmlResponse(request, getUrl());
	}
	
	/**
	 * Performs a REPORT request on the WebDAV url of this client
	 * with the specified XML request and returns the resulting
	 * XML response as an XmlHelper that can access parts of the response
	 * 
	 * @param requestXml The request XML to send as a string
	 * @throws IOException
	 * @throws SAXException
	 * @throws ParserConfigurationException
	 * @throws URISyntaxException 
	 */
	public XmlHelper report(String requestXml) throws IOException, SAXException, 
			ParserConfigurationException, URISyntaxException {
		HttpReport request = new HttpReport(getUrl().toURI());
		request.setHeader("Content-Type", "application/xml");
		request.setHeader("Depth", "1");
		HttpEntity entity = new StringEntity(requestXml, "UTF-8");
		request.setEntity(entity);
		return getXmlResponse(request, getUrl());
	}

	/**
	 * Returns the XML response of this client by authenticating the
	 * current session and executing the specified request.
	 * 
	 * @param request The HTTP request to execute
	 * @param url The URL the request is executed on
	 * @throws IOException
	 * @throws SAXException
	 * @throws ParserConfigurationException
	 */
	public XmlHelper getXmlResponse(HttpRequest request, URL url) throws IOException, 
				SAXException, ParserConfigurationException {
		// A URL without an explicit port gives -1, which HttpHost treats as the scheme default and
		// AuthScope as any port.
		final HttpHost targetHost = new HttpHost(
				url.getHost(), url.getPort(), url.getProtocol());

		CredentialsProvider cprovider = new BasicCredentialsProvider();
		cprovider.setCredentials(
				new AuthScope(url.getHost(), url.getPort()), 
				new UsernamePasswordCredentials(getUsername(), getPassword()));
		
		// Create AuthCache instance
		AuthCache authCache = new BasicAuthCache();
		// Generate BASIC scheme object and add it to the local auth cache
		BasicScheme basicAuth = new BasicScheme();
		// Caching a BASIC scheme for the host makes the client send credentials with the first
		// request instead of waiting for a 401 challenge.
		authCache.put(targetHost, basicAuth);
		// Add AuthCache to the execution context
		HttpClientContext context = HttpClientContext.create();
		context.setCredentialsProvider(cprovider);
		context.setAuthCache(authCache);

		HttpClientBuilder builder = HttpClientBuilder.create();
		// A new client is built per call, so no connection or auth state carries over between
		// requests.
		CloseableHttpClient client = builder.build();
		HttpResponse response;
		try {
			response = client.execute(targetHost, request, context);
		} catch (IOException e) {
			client.close();
			throw e;
		}
		
		try {
			InputStream in = response.getEntity().getContent();

			StringWriter writer = new StringWriter();
			// The body is read before the status is checked so that an error response can be
			// attached to the exception as detail.
			Data.transfer(new InputStreamReader(in, getCharset()), writer);

			int code = response.getStatusLine().getStatusCode();
			switch (code) {
			case 200:
			// 207 Multi-Status is the normal success reply to PROPFIND and REPORT.
			case 207:
				return new XmlHelper(prefixed(writer.toString()));
			default:
				throw new WebdavException(code + ": " +
						response.getStatusLine().getReasonPhrase(), null, writer.toString());
			}
		}
		finally {
			// Closing the content stream and the response releases the connection on both the
			// success and the error path.
			response.getEntity().getContent().close();
		    if (response instanceof Closeable) {
		    	((Closeable) response).close();
		    }
		    client.close();
		}
	}

	/**
	 * Parses a response and names its DAV elements "D:...", its CalDAV and CardDAV elements
	 * "C:...", whatever prefixes or default namespace the server used, as the callers look them
	 * up by these names.
	 */
	private static Element prefixed(String xml) throws SAXException, IOException, ParserConfigurationException {
		DocumentBuilderFactory factory = XmlHelper.getDocumentBuilderFactory();
		factory.setNamespaceAware(true);
		Document doc = factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
		NodeList nl = doc.getElementsByTagName("*");
		for (int i = nl.getLength() - 1; i >= 0; i--) {
			Element e = (Element) nl.item(i);
			String ns = e.getNamespaceURI();
			String prefix = "DAV:".equals(ns) ? "D" : ns != null && ns.startsWith("urn:ietf:params:xml:ns:ca") ? "C" : null;
			if (prefix != null) {
				doc.renameNode(e, ns, prefix + ":" + e.getLocalName());
			}
		}
		return doc.getDocumentElement();
	}
}
