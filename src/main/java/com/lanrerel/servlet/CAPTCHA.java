/*
 * Wraps a text string as an Imageable whose picture is drawn by ImageUtils.generateTextImage and
 * cached behind a SoftReference. getDisplayImage builds the image on demand and builds it again
 * whenever the cache is empty or has been reclaimed, while getImageData encodes that image with
 * ImageIO in the current format. Changing the string drops the cache; changing the format does not
 * need to, since only the unencoded Image is cached.
 */
package com.lanrerel.servlet;

import com.lanrerel.image.ImageUtils;
import com.lanrerel.image.Imageable;

import java.awt.Image;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;

import javax.imageio.ImageIO;

/**
 * Creates a CAPTCHA.
 */
class CAPTCHA implements Imageable {
    private String string;
    private String format = "png";
    /**
     * Null until the first getDisplayImage call or after setString; transient, so a serialized
     * CAPTCHA carries no image and generates it again when asked.
     */
    private transient SoftReference<Image> imageRef;
    
    public CAPTCHA(String string) {
        if (string == null) {
            throw new NullPointerException();
        }
        this.string = string;
    }
    
    public String toString() {
        return getString();
    }
    
    public String getString() {
        return string;
    }
    
    protected synchronized void setString(String string) {
        this.string = string;
        imageRef = null;
    }
            
    protected synchronized Image generateImage() throws IOException {        
        return ImageUtils.generateTextImage(string);
    }

    public String getFormat() {
        return format;
    }
    
    public synchronized void setFormat(String format) {
        this.format = format;
    }
    
    public String getContentType() {
        return "image/" + format;
    }
        
    /**
     * Encodes the whole image into memory before returning, so the stream holds a snapshot of the
     * image as it was at this call.
     */
    public InputStream getImageData() throws IOException {
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        ImageIO.write(ImageUtils.renderImage(getDisplayImage()), getFormat(), bout);
        return new ByteArrayInputStream(bout.toByteArray());
    }

    public synchronized Image getDisplayImage() throws IOException {
        if (imageRef == null) {
            Image image = generateImage();
            imageRef = new SoftReference<Image>(image);
            return image;
        }
        else {
            // the cached image may have been reclaimed by the garbage collector
            Image image = imageRef.get();
            if (image != null) {
                return image;
            }
            image = generateImage();
            imageRef = new SoftReference<Image>(image);
            return image;
        }
    }
    
    public Image getDisplayIcon() throws IOException {
        return null;
    }
    
}
