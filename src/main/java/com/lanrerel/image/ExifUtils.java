/*
 * Reads the metadata of a JPEG through the com.drew library and flattens every tag that has a
 * description into a Properties table. The File variant opens a stream and always closes it. The
 * InputStream variant leaves closing to its caller.
 */
package com.lanrerel.image;

import com.lanrerel.ThirdParty;
import com.drew.imaging.jpeg.JpegMetadataReader;
import com.drew.imaging.jpeg.JpegProcessingException;
import com.drew.metadata.Directory;
import com.drew.metadata.Metadata;
import com.drew.metadata.MetadataException;
import com.drew.metadata.Tag;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Properties;

@ThirdParty("uses com.drew.imaging")
public class ExifUtils {
	
	public static Properties readExif(File file) 
		throws IOException, JpegProcessingException, MetadataException 
	{
		// The stream is closed in finally, so it is released even when reading the metadata
		// throws.
		FileInputStream in = new FileInputStream(file);
		try {
			return readExif(in);
		} finally {
			in.close();
		}
	}
	
	public static Properties readExif(InputStream in) 
		throws IOException, JpegProcessingException, MetadataException 
	{
		Properties props = new Properties();
		Metadata metadata = JpegMetadataReader.readMetadata(in);
		Iterator<?> directories = metadata.getDirectories().iterator();
		while (directories.hasNext()) {
			Directory directory = (Directory) directories.next();
			Iterator<?> tags = directory.getTags().iterator();
			while (tags.hasNext()) {
				final Tag tag = (Tag) tags.next();
				// Keys have the form "[directory name]tag name". A tag whose description is null
				// is left out. If two tags produce the same key, the later one overwrites the
				// earlier.
				String key = "["+tag.getDirectoryName()+"]"+tag.getTagName();
				String description = tag.getDescription();
				if (description != null) {
					props.setProperty(key, description);
				}
			}
		}
		return props;
	}

}
