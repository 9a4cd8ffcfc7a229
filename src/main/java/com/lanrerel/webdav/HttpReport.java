package com.lanrerel.webdav;

import java.net.URI;
import java.net.URISyntaxException;

import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;

/**
 * REPORT request that can carry an XML body. The entity-enclosing base class is what allows
 * setEntity() to be used.
 */
class HttpReport extends HttpEntityEnclosingRequestBase {
	/**
	 * The HTTP method name - {@value}.
	 */
	public final static String METHOD_NAME = "REPORT";

	/**
	 * Default constructor.
	 */
	public HttpReport() {
		super();
	}

	/**
	 * @param uri target resource for the method
	 * @throws URISyntaxException
	 */
	public HttpReport(final String uri) throws URISyntaxException {
		this(new URI(uri));
	}

	/**
	 * @param uri target resource for the method
	 */
	public HttpReport(final URI uri) {
		super();
		setURI(uri);
	}

	/* (non-Javadoc)
	 * @see org.apache.http.client.methods.HttpRequestBase#getMethod()
	 */
	@Override
	public String getMethod() {
		return METHOD_NAME;
	}
}
