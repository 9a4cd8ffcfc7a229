/*
 * A servlet that renders a barcode as a PNG image from the parameters code, type and showLabel.
 * Its static helpers list the barcode types the Barbecue factory offers and build matching query
 * strings. doPost delegates to doGet. A missing or empty code produces an image with an
 * explanatory text instead of an error status.
 */
package com.lanrerel.servlet.barcode;

import com.lanrerel.ThirdParty;
import com.lanrerel.image.ImageUtils;
import com.lanrerel.util.Strings;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;

import javax.imageio.ImageIO;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sourceforge.barbecue.Barcode;
import net.sourceforge.barbecue.BarcodeFactory;

@ThirdParty("uses net.sourceforge.barbecue")
public final class BarcodeImageServlet extends HttpServlet {
	static final long serialVersionUID = -1929332719875777436L;

	public static String DEFAULT_TYPE = "Code128";
	
	public static String[] getBarcodeTypes() {
		ArrayList<String> list = new ArrayList<String>();
		// Each declared factory method named create..., taking one String and returning Barcode,
		// counts as one type. The type name is the method name without the prefix, so
		// createCode128 yields "Code128"; the result is sorted alphabetically.
		for (Method m : BarcodeFactory.class.getDeclaredMethods()) {
			if (m.getName().startsWith("create") &&
					m.getParameterTypes().length == 1 &&
					m.getParameterTypes()[0].equals(String.class) &&
					m.getReturnType().equals(Barcode.class)) {
				list.add(m.getName().substring("create".length(), m.getName().length()));
			}
		}
		
		Collections.sort(list);
		return list.toArray(new String[list.size()]);
	}

	public static String generateQuery(String code, String type, boolean showLabel, String charset) {
		try {
			// A null charset falls back to the platform default.
			if (charset == null)
				charset = Charset.defaultCharset().name();
			StringBuilder sb = new StringBuilder("code=");
			sb.append(URLEncoder.encode(code, charset));
			// Unlike code, type is appended verbatim, so it must already be URL-safe.
			if (type != null)
				sb.append("&type=" + type);
			// A false showLabel omits the parameter instead of writing false.
			if (showLabel)
				sb.append("&showLabel=true");
			return sb.toString();
		} catch (UnsupportedEncodingException ex) {
			throw new RuntimeException(ex);
		}
	}

	public static String generateQuery(ServletRequest request) {
		try {
			// Without a code parameter, no query at all is produced, not even a type.
			if (request.getParameter("code") == null)
				return "";

			StringBuilder sb = new StringBuilder("code=");
			// The request's own character encoding is preferred, so the re-encoded code matches
			// how it arrived.
			String charset = request.getCharacterEncoding();
			if (charset == null)
				charset = Charset.defaultCharset().name();
			sb.append(URLEncoder.encode(request.getParameter("code"), charset));
			if (request.getParameter("type") != null)
				sb.append("&type=" + URLEncoder.encode(request.getParameter("type"), charset));
			boolean showLabel = Strings.same(request.getParameter("showLabel"), "true");
			if (showLabel)
				sb.append("&showLabel=true");
			return sb.toString();
		} catch (UnsupportedEncodingException ex) {
			throw new RuntimeException(ex);
		}
	}
	
	protected void doPost(HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {
		doGet(request, response);
	}
	
	protected void doGet(HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {
		
		String code = request.getParameter("code");
		// Missing or empty code still answers with a PNG image containing a message, not an HTTP
		// error.
		if (code == null || code.length() < 1) {
			// write default text image
			BufferedImage image = ImageUtils.generateTextImage("no code specified");
			ServletOutputStream out = response.getOutputStream();
			response.setContentType("image/png");
			ImageIO.write(image, "png", out);
			out.flush();
			out.close();
			return;
		}
		
		String type = request.getParameter("type");
		boolean showLabel = Strings.same("true", request.getParameter("showLabel"));
		// Any failure while generating or writing the image is wrapped in a ServletException.
		try {
			BufferedImage image = ImageUtils.generateBarcodeImage(code, type, showLabel);
            response.setContentType("image/png");
            ServletOutputStream out = response.getOutputStream();
            ImageIO.write(image, "png", out);
            out.flush();
            out.close();
        } catch (Exception ex) {
            throw new ServletException(ex);
        }
	}
}
