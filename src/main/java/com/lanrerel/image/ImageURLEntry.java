package com.lanrerel.image;

import com.lanrerel.db.AbstractDBEntry;
import com.lanrerel.db.EntryHeader;

import java.awt.Image;
import java.io.IOException;
import java.net.URL;

import javax.imageio.ImageIO;

/**
 * A database entry for an image that is known by its URL.
 */
public class ImageURLEntry extends AbstractDBEntry
{
	private static final long serialVersionUID = -1745209622470185032L;

	/**
	 * A read-only header of an image entry with a small image of it, the image's URL and a text to
	 * show (see ThumbnailMapper).
	 *
	 * @param <E> the type of the image entry
	 */
	public static class Thumbnail<E extends ImageURLEntry> extends EntryHeader<E>
	{
		private static final long serialVersionUID = 2207612985240846957L;
		private final transient Image thumbnail;
		private final URL url;
		private final String display;

		public Thumbnail(Class<E> entryType, Object id, Image thumbnail, URL url, String display)
		{
			super(entryType, id);
			this.thumbnail = thumbnail;
			this.url = url;
			this.display = display;
		}

		/**
		 * @return the small image, null if there is none
		 */
		public Image getThumbnail()
		{
			return thumbnail;
		}

		public URL getURL()
		{
			return url;
		}

		@Override
		public String toString()
		{
			return display;
		}
	}

	private final URL url;

	public ImageURLEntry(Object id, URL url)
	{
		super(id);
		this.url = url;
	}

	public URL getURL()
	{
		return url;
	}

	/**
	 * Reads the image from its URL.
	 */
	public Image getImage() throws IOException
	{
		return ImageIO.read(url);
	}
}
