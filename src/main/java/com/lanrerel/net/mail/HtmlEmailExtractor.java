/*
 * Turns an HTML page into an Email whose images travel as inline attachments. The page may come
 * from an office document export, a URL, a file, a stream, bytes or a string, and extractPattern
 * picks the matching generateEmail overload. The HTML is run through ImageSourceParser, which
 * copies it to a writer while replacing stylesheet LINK tags with the fetched CSS, rewriting each
 * IMG src to a cid: reference and making A hrefs absolute. The rewritten HTML becomes the HTML
 * message and a stripped copy the text message. Each image source the parser recorded is then
 * loaded and attached with the Content-ID it was given in the HTML.
 */
package com.lanrerel.net.mail;

import com.lanrerel.ThirdParty;
import com.lanrerel.io.Data;
import com.lanrerel.io.MyFile;
import com.lanrerel.net.HtmlCopyParser;
import com.lanrerel.net.Spider;
import com.lanrerel.ooffice.AbstractOfficeDocument;
import com.lanrerel.ooffice.OfficeException;
import com.lanrerel.util.PatternExtractor;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;
import java.util.UUID;

import javax.activation.FileTypeMap;
import javax.imageio.ImageIO;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.html.HTML;
import javax.swing.text.html.parser.ParserDelegator;

/**
 * This class is used to create a valid email with inlined (embedded)
 * attachments for the images in a HTML document. It initially locates the
 * images and inlines the CSS at the same position in the HTML. In addition to
 * that, it generates an additional text message. All data associated with the
 * images (CSS, Image...) is embedded with the resulting MIME message
 */
public class HtmlEmailExtractor implements PatternExtractor<Object,Email> {
    class ImageSourceParser extends HtmlCopyParser {
        /**
         * True only while handleSimpleTag passes an IMG tag to super, so that write(as) knows to
         * rewrite the src attribute.
         */
        private boolean imgFlag;
        /**
         * Set by an A start tag and cleared by its end tag, and also cleared after every simple
         * tag is written.
         */
        private boolean aFlag;
        /**
         * Keys are src strings exactly as they appear in the HTML. An image used twice gets one
         * cid and therefore one attachment.
         */
        private Hashtable<String, String> imageCIDs = new Hashtable<String, String>();
        private URL baseRef;

        public ImageSourceParser(Writer writer, URL base) {
            super(writer);

            this.baseRef = base;
        }

        /**
         * Only a LINK with rel="stylesheet" and type="text/css" (case-insensitive) is replaced by
         * a style element holding the fetched CSS. If fetching fails, the stack trace is printed
         * and nothing is written for the tag.
         */
        void checkForStylesheet(MutableAttributeSet a) {
            Object value = a.getAttribute(HTML.Attribute.REL);
            if (value != null && value.toString().equalsIgnoreCase("stylesheet")) {
                value = a.getAttribute(HTML.Attribute.TYPE);
                if (value != null
                        && value.toString().equalsIgnoreCase("text/css")) {
                    value = a.getAttribute(HTML.Attribute.HREF);
                    if (value != null && value.toString().length() != 1) {
                        // could be a periode indicating the referenced css is
                        // in the same dir
                        try {
                            URL url = Spider.getURLFromLink(
                                    value.toString(), baseRef);
                            String css = new Spider(url).getContentAsString();
                            writer.write("\n<style type=\"text/css\">\n<!--\n");
                            writer.write(css);
                            writer.write("\n--></style>\n");
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            }
        }

        @Override
        public void handleSimpleTag(HTML.Tag t, MutableAttributeSet a, int pos) {
            // Every LINK tag returns here without reaching super, so LINK tags that are not
            // stylesheets are left out of the output as well.
            if (t.equals(HTML.Tag.LINK)) {
                checkForStylesheet(a);
                return;
            }

            if (t.equals(HTML.Tag.IMG)) {
                imgFlag = true;
            }

            super.handleSimpleTag(t, a, pos);
            imgFlag = false;
            aFlag = false;
        }

        @Override
        public void handleStartTag(HTML.Tag t, MutableAttributeSet a, int pos) {
            if (t.equals(HTML.Tag.A)) {
                aFlag = true;
            }

            super.handleStartTag(t, a, pos);
        }

        @Override
        public void handleEndTag(HTML.Tag t, int pos) {
            super.handleEndTag(t, pos);

            if (t.equals(HTML.Tag.A)) {
                aFlag = false;
            }
        }

        @Override
        protected void write(MutableAttributeSet as) {
            // Tags other than IMG and A, and attributes written outside them, are copied unchanged
            // by the parent parser.
            if (!imgFlag && !aFlag) {
                super.write(as);
                return;
            }

            try {
                // Each attribute is written as name="value". An attribute with a null value is
                // written as its bare name.
                for (Enumeration<?> e = as.getAttributeNames(); e.hasMoreElements();) {
                    writer.append(" ");
                    Object name =  e.nextElement();
                    writer.append(name.toString());
                    Object value =  as.getAttribute(name);

                    if (value != null) {
                        // For example, src="pics/a.png" becomes src="cid:" followed by a random
                        // UUID, and that same UUID later becomes the attachment's Content-ID.
                        if (imgFlag && name.equals(HTML.Attribute.SRC)) {
                            String sourceName = value.toString();
                            String cid = imageCIDs.get(sourceName);

                            if(cid==null) {
                                cid = UUID.randomUUID().toString();
                                imageCIDs.put(sourceName, cid);
                            }

                            value = "cid:" + cid;
                        } else if(aFlag && name.equals(HTML.Attribute.HREF)) {
                            // Resolving against baseRef keeps links working once the HTML is read
                            // in a mail client rather than at its original location.
                            value = Spider.getURLFromLink(value.toString(), baseRef).toExternalForm();
                        }

                        writer.append("=");
                        writer.append("\""+value.toString()+"\"");
                    }
                }
            } catch (IOException ex) {
                // write cannot declare IOException, so the failure is rethrown unchecked.
                throw new RuntimeException(ex);
            }
        }

        /**
         * Returns an unmodifiable map of Image-URLs -> CIDs
         * @return an unmodifiable map of Image-URLs -> CIDs
         */
        public synchronized Map<String,String> getImageCIDs() {
            return Collections.unmodifiableMap(imageCIDs);
        }
    }

    /**
     * This method uses OpenOffice to generate an email
     */
    @ThirdParty("uses OpenOffice")
    public Email generateEmail(AbstractOfficeDocument doc) throws IOException, OfficeException {
        // The exported HTML and its images live only in this temporary directory.
        // generateEmail(File) reads all image bytes into the attachments before returning, so
        // removing the tree in finally leaves the email complete.
        MyFile dir = MyFile.createTempDir("writer",".java");
        File emailFile = new File(dir,"email.htm");
        try {
            doc.exportToHTML(emailFile);

            return generateEmail(emailFile);
        } finally {
            dir.removeTree(true);
        }
    }

    /**
     * This method generates an email from the resource located at the specified
     * URL.
     * @param sourceURL the URL to the html page used to create the email
     * @return the email generated with all data from the specified url
     * @throws IOException
     * if the page could not be loaded
     */
    public Email generateEmail(URL sourceURL) throws IOException {
        // The page URL itself serves as the base, so relative image, CSS and link references
        // resolve against it.
        String charset = new Spider(sourceURL).getCharset();

        InputStream in = sourceURL.openStream();
        try {
            return generateEmail(in, sourceURL, charset);
        } finally {
            in.close();
        }
    }

    public Email generateEmail(File htmlSourceFile) throws IOException {
        URL baseRef = null;
        // A file name with no directory part has no parent, so baseRef stays null and image
        // sources are later read as files relative to the working directory.
        File dir = htmlSourceFile.getParentFile();
        if(dir != null) {
            baseRef = dir.toURI().toURL();
        }
        String charset = new Spider(htmlSourceFile.toURI().toURL()).getCharset();
        InputStream in = new FileInputStream(htmlSourceFile);
        try {
            return generateEmail(in, baseRef, charset);
        } finally {
            in.close();
        }
    }

    public Email generateEmail(InputStream in, URL baseRef, String charset)
    throws IOException {
        // The stream is decoded with this charset. Passing true to parse makes the parser ignore
        // charset declarations inside the document.
        if (charset == null) {
            charset = "iso-8859-1";
        }

        StringWriter writer = new StringWriter();
        ImageSourceParser imageParser = new ImageSourceParser(writer, baseRef);
        new ParserDelegator().parse(new InputStreamReader(in, charset), imageParser, true);

        Email email  = new Email();
        email.setHtmlMessage(writer.getBuffer().toString());

        /*
         * Create a text only version of the html transmission
         */
        Spider spider = new Spider();
        // The text version is derived from the rewritten HTML, so inlined CSS and rewritten links
        // are what get stripped.
        email.setTextMessage(spider.stripText(new StringReader(writer.getBuffer().toString()), "\n"));

        Map<String, String> map = imageParser.getImageCIDs();
        for(String name : map.keySet()) {
            URL url = null;

            // Each recorded source is tried as an absolute URL first. On failure it is treated as
            // a file path when there is no base, or as a link relative to the base otherwise.
            try {
                /* 1. try direct resolution - name is an absolute URL */
                url = new URL(name);
            } catch (MalformedURLException ex) {
                if(baseRef == null) {
                    /* 2.a interprete it as relative path path */
                    url = new File(name).toURI().toURL();
                } else {
                    /* 2.b interprete it as a relative url which may be containing drives */
                    url = Spider.getURLFromLink(name, baseRef);
                }
            }

            // For example, a page loaded over http with src="file:/tmp/x.png" gets no attachment,
            // although its HTML still carries the cid reference.
            if (baseRef != null && "file".equalsIgnoreCase(url.getProtocol())
                    && !"file".equalsIgnoreCase(baseRef.getProtocol())) {
                // local files are only inlined for local documents
                continue;
            }

            try {
            	spider.setURL(url);
            	// The content type is looked up from the file name. When none is found, the bytes
            	// are decoded as an image and re-encoded as JPEG.
            	String fileName = spider.getFileName();
                String type = FileTypeMap.getDefaultFileTypeMap().getContentType(fileName);
                byte data[] = Data.toByteArray(url.openStream());
                if(type == null) {
                	BufferedImage image = ImageIO.read(new ByteArrayInputStream(data));
                	ByteArrayOutputStream bout = new ByteArrayOutputStream();
                    ImageIO.write(image, "jpg", bout);
                    type = "image/jpg";
                    data = bout.toByteArray();
                }

                // The content ID ties this attachment to the cid: written into the HTML, and the
                // inline disposition marks it for display within the message rather than as a
                // separate download.
                Email.Attachment eat = new Email.Attachment(fileName, data, null);
                eat.getContentType();
                eat.setContentID(map.get(name));
                eat.addHeader("Content-Disposition", "inline");
                email.addAttachment(eat);
            } catch (IOException ex) {
                // a corrupt link will just not be inlined in the html
                ex.printStackTrace();
            }
        }

        return email;
    }
    
	@Override
	public Email extractPattern(Object source) {
        try {
            if(source instanceof AbstractOfficeDocument) {
                return generateEmail((AbstractOfficeDocument)source);
            } else if(source instanceof URL) {
                return generateEmail((URL)source);
            } else if(source instanceof File) {
                return generateEmail((File)source);
            } else if(source instanceof InputStream) {
                // Streams and byte arrays have no base and no charset, so they are decoded as
                // iso-8859-1 and relative image sources are read as local files.
                return generateEmail((InputStream)source, null, null);
            } else if(source instanceof byte[]) {
                return generateEmail(new ByteArrayInputStream((byte[])source), null, null);
            } else if(source instanceof String) {
                // A String is encoded to UTF-8 bytes and decoded with the same charset, so its
                // characters come through unchanged.
                return generateEmail(new ByteArrayInputStream(((String)source).getBytes("UTF-8")), null, "UTF-8");
            }
            
            throw new UnsupportedOperationException("unsupported source: "+source);
        } catch (RuntimeException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }
}
