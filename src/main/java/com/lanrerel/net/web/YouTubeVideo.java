/*
 * Wraps one video ID and lazily fetches that video's XML metadata feed over HTTP, or takes the XML
 * from a supplied InputSource, then reads title, dates, author, statistics, thumbnails and
 * location out of it. The transient fields xml and code are the shared state: ensureLoaded runs
 * loadContent only while code is -1, and every accessor calls it first. Once a fetch has returned
 * a status, the object counts as loaded even if the status was not 200, so accessors then return
 * null or -1 until clean() resets both fields. The static extractID pulls an ID out of a
 * watch-page URL.
 */
package com.lanrerel.net.web;

import com.lanrerel.Settings;
import com.lanrerel.Todo;
import com.lanrerel.db.AbstractDBEntry;
import com.lanrerel.image.Imageable;
import com.lanrerel.math.GeoPoint;
import com.lanrerel.net.CGI;
import com.lanrerel.net.Spider;
import com.lanrerel.net.UnexpectedDataException;
import com.lanrerel.util.DetailedString;
import com.lanrerel.util.FormatException;
import com.lanrerel.util.Misc;
import com.lanrerel.util.XmlHelper;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.xml.bind.DatatypeConverter;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

@Todo("needs work after V2 has been deprecated")
public class YouTubeVideo extends AbstractDBEntry implements DetailedString, Imageable {

    private static final long serialVersionUID = 1681490969368240207L;
    /**
     * Placeholder that each URL template has swapped for the ID through String.replace.
     */
    private static final String VAR = "${ID}";
    private static final String USER_KEY = "$(userKey)";
    private static final String INFO_TEMPLATE = Settings.getProperty("youtube.gdata.url", "https://gdata.youtube.com/feeds/api/videos/") + VAR + "?v=2";
    private static final String VIEW_TEMPLATE = "https://www.youtube.com/watch?v=" + VAR;
    private static final String VIEW_TEMPLATE_FULLSCREEN = "https://www.youtube.com/embed/" + VAR;
    /**
     * Parsed feed; null before loading and after a non-200 fetch, which is how the accessors tell
     * an invalid video apart.
     */
    private transient XmlHelper xml;
    /**
     * Stays -1 until a fetch has returned a status code or content was supplied; isLoaded() relies
     * on this sentinel.
     */
    private transient int code = -1;

    public YouTubeVideo(String id) {
        super(id);
        // Only the length is checked, inclusive from 5 to 11, so a 4-character ID throws while any
        // 5-character string passes.
        if ((id.length() < 5) || (id.length() > 11)) {
            throw new IllegalArgumentException("not a valid YouTube ID: " + id);
        }
    }

    /**
     * Opens the video in the default web browser.
     *
     * @param fullScreen whether to opens the video in full screen mode
     * @throws IOException
     */
    public void openBrowser(boolean fullScreen) throws IOException {
        String template = fullScreen ? VIEW_TEMPLATE_FULLSCREEN : VIEW_TEMPLATE;
        Misc.open(new URL(template.replace(VAR, getID().toString())));
    }

    /**
     * Resetting both fields makes the next accessor fetch again, which is the only way to retry
     * after a failed fetch.
     */
    public synchronized void clean() {
        xml = null;
        code = -1;
    }

    public synchronized boolean isLoaded() {
        return (code != -1);
    }

    public synchronized void loadContent()
            throws IOException, SAXException, ParserConfigurationException, UnexpectedDataException {
        CGI cgi = new CGI(INFO_TEMPLATE.replace(VAR, getID().toString()));
        // code is assigned before the status check, so a non-200 reply still marks the video as
        // loaded. If cgi.get() itself throws, code stays -1 and the next call retries.
        int c = code = cgi.get();
        if (c == 200) {
            xml = new XmlHelper(cgi.getResponseAsString());
        } else {
            xml = null;
            throw new UnexpectedDataException("code " + c + ": " + cgi.getResponseAsString());
        }
    }

    /**
     * Sets code as a successful fetch does, so the accessors keep the supplied content.
     */
    public synchronized void loadContentFrom(InputSource source)
            throws SAXException, IOException, ParserConfigurationException {
        xml = new XmlHelper(source);
        code = 200;
    }

    /**
     * Checked exceptions are wrapped so the accessors need no throws clauses; only the call that
     * actually fetches can throw.
     */
    public synchronized void ensureLoaded() throws RuntimeException {
        if (isLoaded()) {
            return;
        }

        try {
            loadContent();
        } catch (RuntimeException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    public synchronized XmlHelper getXmlInfo() {
        ensureLoaded();
        return xml;
    }

    @Override
    public synchronized String toDetailedString() {
        ensureLoaded();
        return (xml == null) ? "invalid video-id: " + getID() : xml.toDetailedString();
    }

    /**
     * A failed first fetch throws here instead of returning false; later calls return false
     * because the code is already set.
     */
    public boolean isValid() {
        ensureLoaded();
        return xml != null;
    }

    public synchronized String getTitle() {
        ensureLoaded();
        if (xml == null) {
            return null;
        }
        return xml.getTagText("title");
    }

    public synchronized Date getPublishDate() {
        ensureLoaded();
        if (xml == null) {
            return null;
        }
        // The feed's xsd:dateTime text is parsed into a Calendar and turned into a Date.
        return DatatypeConverter.parseDate(xml.getTagText("published")).getTime();
    }

    public synchronized Date getModifiedDate() {
        ensureLoaded();
        if (xml == null) {
            return null;
        }
        return DatatypeConverter.parseDate(xml.getTagText("updated")).getTime();
    }

    public synchronized String getAuthor() {
        ensureLoaded();
        if (xml == null) {
            return null;
        }
        Element element = xml.getFirstChild("author", false);
        if (element == null) {
            return null;
        }
        return new XmlHelper(element).getTagText("name");
    }

    /**
     * Returns the average rating or -1.0 if there is no rating.
     *
     * @return the rating
     */
    public synchronized double getRating() {
        ensureLoaded();
        if (xml == null) {
            // -1 covers both an invalid video and a feed with no rating element.
            return -1;
        }
        Element element = xml.getFirstChild("gd:rating", false);
        if (element == null) {
            return -1;
        }
        // The average attribute is parsed as a double.
        return Double.parseDouble(element.getAttribute("average"));
    }

    public synchronized long getViewCount() {
        ensureLoaded();
        if (xml == null) {
            // -1 covers both an invalid video and a feed with no statistics element.
            return -1;
        }
        Element element = xml.getFirstChild("yt:statistics", false);
        if (element == null) {
            return -1;
        }
        return Long.parseLong(element.getAttribute("viewCount"));
    }

    public synchronized String getDescription() {
        ensureLoaded();
        if (xml == null) {
            return null;
        }
        // The description is nested inside the media:group element, not at the top level.
        XmlHelper x = new XmlHelper(
                xml.getFirstChild("media:group", false));
        return x.getTagText("media:description");
    }

    public synchronized Date getUploadDate() {
        ensureLoaded();
        if (xml == null) {
            return null;
        }
        XmlHelper x = new XmlHelper(
                xml.getFirstChild("media:group", false));
        // The upload date is read from inside media:group, unlike the published and updated dates.
        return DatatypeConverter.parseDate(x.getTagText("yt:uploaded")).getTime();
    }

    /**
     * Returns the length of the video in milliseconds.
     *
     * @return the length of the video in milliseconds
     */
    public synchronized long getDuration() {
        ensureLoaded();
        if (xml == null) {
            return -1;
        }
        XmlHelper x = new XmlHelper(
                xml.getFirstChild("media:group", false));
        x = new XmlHelper(
                x.getFirstChild("yt:duration", false));
        // The seconds attribute is scaled to milliseconds, so "212" becomes 212000.
        return Integer.parseInt(x.getElement().getAttribute("seconds")) * 1000;
    }

    public synchronized GeoPoint getGeoPoint() throws FormatException {
        ensureLoaded();
        if (xml == null) {
            return null;
        }

        // Walks where, then Point, then pos, and returns null if either of the first two levels is
        // missing.
        XmlHelper x = new XmlHelper(
                xml.getFirstChild("georss:where", false));
        if (x.getElement() == null) {
            return null;
        }

        x = new XmlHelper(
                x.getFirstChild("gml:Point", false));
        if (x.getElement() == null) {
            return null;
        }

        // The GeoPoint constructor parses the pos text and can throw FormatException.
        return new GeoPoint(x.getTagText("gml:pos"));
    }

    // Imageable methods
    @Override
    public synchronized Image getDisplayImage() throws IOException {
        ensureLoaded();
        if (xml == null) {
            return null;
        }
        XmlHelper x = new XmlHelper(
                xml.getFirstChild("media:group", false));
        x = new XmlHelper(
                x.getFirstChild("media:thumbnail", false));
        // Only the first media:thumbnail is used. ImageIO.read returns null when no installed
        // reader handles the data.
        URL url = new URL(x.getElement().getAttribute("url"));
        return ImageIO.read(url);
    }

    /**
     * Always null.
     */
    @Override
    public Image getDisplayIcon() throws IOException {
        return null;
    }

    public synchronized Map<String, URL> getImageMap() throws IOException {
        ensureLoaded();
        if (xml == null) {
            return null;
        }
        // Keys are the yt:name attributes; if two thumbnails share a name, the later one replaces
        // the earlier in the map.
        HashMap<String, URL> map = new HashMap<>();
        XmlHelper x = new XmlHelper(
                xml.getFirstChild("media:group", false));
        for (Element e : x.getChildElements("media:thumbnail", false)) {
            map.put(e.getAttribute("yt:name"), new URL(e.getAttribute("url")));
        }
        return map;
    }

    /**
     * Downloads every thumbnail and keeps the one with the largest pixel area: 120x90 gives 10800
     * and 480x360 gives 172800, so the latter wins. The strict comparison keeps the first image
     * seen on a tie, and HashMap iteration order decides which one that is.
     */
    public Image getLargestImage() throws IOException {
        int max = 0;
        Image image = null;

        Map<String, URL> images = getImageMap();
        if (images == null) {
            return null;
        }
        for (URL url : images.values()) {
            BufferedImage img = ImageIO.read(url);
            int size = img.getWidth(null) * img.getHeight(null);
            if (max < size) {
                image = img;
                max = size;
            }
        }
        return image;
    }

    /**
     * Determines the ID from a URL that points to a YouTube video and returns
     * null if the URL is not a valid YouTube video-page URL.
     *
     * @param urlString - a URL that points to a YouTube video
     * @return the ID or null
     */
    public static String extractID(String urlString) {
        URL url;
        try {
            url = new URL(urlString);
        } catch (MalformedURLException ex) {
            try {
                url = new URL("http://" + urlString);
            } catch (MalformedURLException ex1) {
                return null;
            }
        }

        Spider spider = new Spider(url);

        // Any host whose domain name differs from youtube.com, ignoring case, is rejected.
        if (!spider.getDomainName().equalsIgnoreCase("youtube.com")) {
            return null;
        }

        // The ID is taken from the "v" query parameter.
        return spider.getParameter("v");
    }
}
