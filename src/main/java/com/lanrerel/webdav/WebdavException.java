/*
 * An IOException that also carries a longer detail text; WebdavClient throws it for statuses other
 * than 200 or 207, with "code: reason" as the message and the response body as the detail.
 */
package com.lanrerel.webdav;

import com.lanrerel.util.DetailedString;
import com.lanrerel.util.Strings;

import java.io.IOException;

public class WebdavException extends IOException implements DetailedString {
	private static final long serialVersionUID = 727186527060172602L;
	
	private String detailedString;
	
	public WebdavException(String message, Throwable cause, String detailedMessage) {
		super(message, cause);
		detailedString = detailedMessage;
	}

	@Override
	public String toDetailedString() {
		StringBuilder sb = new StringBuilder(toString());
		// A null or empty detail leaves just the toString() form, so the detailed string gains no
		// trailing newline.
		if (!Strings.isEmpty(detailedString)) {
			sb.append("\n");
			sb.append(detailedString);
		}
		return sb.toString();
	}
}
