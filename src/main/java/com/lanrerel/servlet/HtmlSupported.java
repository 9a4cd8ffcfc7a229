/*
 * Lets an entry render itself as HTML; DBEntryServlet passes toHtml the request.
 */
package com.lanrerel.servlet;

import java.io.IOException;

public interface HtmlSupported {
    String toHtml(Object request) throws IOException;
}
