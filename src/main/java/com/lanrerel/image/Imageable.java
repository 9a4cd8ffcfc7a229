package com.lanrerel.image;

import java.awt.Image;
import java.io.IOException;

/**
 * Objects that can show themselves as an image and as a small icon.
 */
public interface Imageable
{
	/**
	 * @return the image or null if there is none
	 */
	Image getDisplayImage() throws IOException;

	/**
	 * @return a small icon image or null if there is none
	 */
	Image getDisplayIcon() throws IOException;
}
