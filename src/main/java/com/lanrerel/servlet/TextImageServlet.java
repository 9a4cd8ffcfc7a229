/*
 * Draws a line of text as a PNG image from request parameters. doGet turns the font parameter, or
 * fontFamily, fontStyle and fontSize, into a Font.decode string, reads colors and antiAlias, and
 * hands them to generateImage, which caps the font size and calls ImageUtils.generateTextImage.
 * The static helpers build the inputs for such requests: a color-name map, the installed font
 * families, and query strings in the layout doGet reads, made either from Font and Color objects
 * or by encoding an incoming request's parameters again.
 */
package com.lanrerel.servlet;

import com.lanrerel.image.ImageUtils;

import java.awt.Color;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Generates a this text as pictures.
 */
public class TextImageServlet extends HttpServlet {
    static final long serialVersionUID = 0L;
    /** The largest font size drawn, the largest that JFontChooser offers; a larger size is drawn at this one. */
    static final int MAX_FONT_SIZE = 200;
    
    protected BufferedImage generateImage(String text, 
                                          String font, 
                                          String foreground,
                                          String background,
                                          boolean antiAlias) {
        try {
            // Missing colors default to the decimal ARGB of white and black, a form Color.decode
            // accepts just as it accepts "#ff0000" or "16711680" for red.
            if (background == null) {
                background = String.valueOf(Color.white.getRGB());
            }
            if (foreground == null) {
                foreground = String.valueOf(Color.black.getRGB());
            }
            Color bg = Color.decode(background);
            Color fg = Color.decode(foreground);
            if (bg == null) {
                bg = Color.white;
            }
            if (fg == null) {
                fg = Color.black;
            }
            // Font.decode reads strings like "arial-PLAIN-16"; the size is then capped, so
            // "arial-PLAIN-300" is drawn at 200.
            Font f = Font.decode(font);
            return ImageUtils.generateTextImage(text, f.deriveFont(Math.min(f.getSize2D(), MAX_FONT_SIZE)), fg, bg, antiAlias);
        }
        catch (Exception ex) {
            // Any failure, such as an unparsable color, still yields an image, showing the
            // exception message or n/a when it has none.
            return ImageUtils.generateTextImage(ex.getMessage() == null ? "n/a" : ex.getMessage());
        }
    }
    
    public static Map<String, String> generateColorMap() {
        HashMap<String, String> map = new HashMap<String, String>();
        // Collects Color's constants by reflection; "red" and "RED" both lower-case to red, so one
        // overwrites the other with the same value.
        for (Field f : Color.class.getDeclaredFields()) {
            if (!f.getType().equals(Color.class)) {
                continue;
            }
            try {
                // Values are decimal ARGB strings, negative for opaque colors, ready for the
                // foreground and background parameters.
                map.put(f.getName().toLowerCase(), String.valueOf(((Color) f.get(null)).getRGB()));
            }
            catch (IllegalAccessException ex) {
                throw new RuntimeException(ex);
            }
        }
        return map;
    }
    
    /**
     * Lists the font family names installed in the server's graphics environment, usable as
     * fontFamily values.
     */
    public static String[] getFontFamilies() {
        return GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames();
    }
    
    public static String generateQueryString(String text, 
                                             Font font, 
                                             Color foreground, 
                                             Color background,
                                             boolean antiAlias) {
        try {
            // Parameters come out in the layout doGet reads: font as family-style-size, colors as
            // decimal ARGB integers.
            String charset = Charset.defaultCharset().name();
            StringBuilder sb = new StringBuilder("text=");
            sb.append(URLEncoder.encode(text, charset));
            sb.append("&font=");
            sb.append(URLEncoder.encode(font.getFamily(), charset));
            sb.append("-");
            String style = "bolditalic";
            // Font.BOLD|Font.ITALIC matches no case and keeps the bolditalic default; bold
            // 24-point Serif, for example, gives font=Serif-bold-24.
            switch (font.getStyle()) {
                case Font.PLAIN:
                    style = "plain";
                    break;
                case Font.BOLD:
                    style = "bold";
                    break;
                case Font.ITALIC:
                    style = "italic";
            }
            sb.append(style);
            sb.append("-");
            sb.append(font.getSize());
            sb.append("&foreground=");
            sb.append(foreground.getRGB());
            sb.append("&background=");
            sb.append(background.getRGB());
            // antiAlias is left out when false, which doGet also reads as false.
            if (antiAlias) {
                sb.append("&antiAlias=true");
            }
            return sb.toString();
        }
        catch (UnsupportedEncodingException ex) {
            ex.printStackTrace();
            throw new RuntimeException(ex);
        }
    }
    
    public static String generateQueryString(HttpServletRequest request) {
        try {
            String charset = request.getCharacterEncoding();
            if (charset == null) {
                charset = Charset.defaultCharset().name();
            }
            StringBuilder sb = new StringBuilder("text=");
            String s = request.getParameter("text");
            // A missing text becomes a single space, encoded as "+", so the query always starts
            // with a text value.
            if (s == null) {
                s = " ";
            }
            sb.append(URLEncoder.encode(s, charset));
            // Only parameters present in the request are copied, each URL-encoded again.
            s = request.getParameter("font");
            if (s != null) {
                sb.append("&font=" + URLEncoder.encode(s, charset));
            }
            s = request.getParameter("fontFamily");
            if (s != null) {
                sb.append("&fontFamily=" + URLEncoder.encode(s, charset));
            }
            s = request.getParameter("fontStyle");
            if (s != null) {
                sb.append("&fontStyle=" + URLEncoder.encode(s, charset));
            }
            s = request.getParameter("fontSize");
            if (s != null) {
                sb.append("&fontSize=" + URLEncoder.encode(s, charset));
            }
            s = request.getParameter("foreground");
            if (s != null) {
                sb.append("&foreground=" + URLEncoder.encode(s, charset));
            }
            s = request.getParameter("background");
            if (s != null) {
                sb.append("&background=" + URLEncoder.encode(s, charset));
            }
            s = request.getParameter("antiAlias");
            if (s != null && s.equalsIgnoreCase("true")) {
                sb.append("&antiAlias=true");
            }
            return sb.toString();
        }
        catch (UnsupportedEncodingException ex) {
            throw new RuntimeException(ex);
        }
    }
    
    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response)
     throws ServletException, IOException {
        // POST is handled exactly like GET.
        doGet(request, response);
    }
    
    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response)
     throws ServletException, IOException {
        // A full font parameter takes precedence over fontFamily, fontStyle and fontSize.
        String font = request.getParameter("font");
        if (font == null) {
            String family = request.getParameter("fontFamily");
            if (family == null) {
                family = "arial";
            }
            String style = request.getParameter("fontStyle");
            if (style == null) {
                style = "PLAIN";
            }
            // Any style other than bold, italic or bolditalic, ignoring case, becomes PLAIN;
            // fontFamily=serif&fontStyle=bold&fontSize=24 gives serif-bold-24.
            if (!style.equalsIgnoreCase("bold") && 
                    !style.equalsIgnoreCase("italic") && 
                    !style.equalsIgnoreCase("bolditalic")) {
                style = "PLAIN";
            }
            
            // Stays 16 when fontSize is missing or not an integer.
            int size = 16;
            try {
                size = Integer.parseInt(request.getParameter("fontSize"));
            }
            catch (NumberFormatException ex) {} 
            catch (NullPointerException ex) {}
            
            font = family + "-" + style + "-" + size;
        }
        
        boolean antiAlias = false;
        String aa = request.getParameter("antiAlias");
        if (aa != null) {
            // Only "true" in any letter case turns anti-aliasing on.
            antiAlias = "true".equalsIgnoreCase(aa);
        }
        
        BufferedImage image = generateImage(request.getParameter("text"), 
                                            font, 
                                            request.getParameter("foreground"),
                                            request.getParameter("background"),
                                            antiAlias);
        response.setContentType("image/png");
        // The PNG is written straight to the response and the stream closed, so nothing can be
        // appended afterwards.
        ServletOutputStream out = response.getOutputStream();
        ImageIO.write(image, "png", out);
        out.flush();
        out.close();
    }
}
