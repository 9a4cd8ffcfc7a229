/*
 * Tests ImageHolder with an image, a URL, a file and a database blob. It also reads a thumbnail
 * row through a JDBCRowStore made by ThumbnailMapper. Each database test creates its own table on
 * the test server and drops it when done. Images are written as PNG, which is lossless, so exact
 * pixel values can be compared.
 */
package com.lanrerel.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.lanrerel.db.DBUtils;
import com.lanrerel.io.BinaryData;
import com.lanrerel.sql.JDBCRowStore;
import com.lanrerel.sql.SQLDatabase;
import com.lanrerel.sql.TestDB;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * An image held from an image, a URL, a file and a database blob, and thumbnails read from
 * the database.
 */
public class ImageHolderTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void holdsImageFromEachSource() throws Exception
	{
		BufferedImage red = ImageUtils.paintImage(Color.RED, new Dimension(30, 20));
		// A holder built from an image returns that same instance.
		assertSame(red, new ImageHolder(red).getDisplayImage());
		File file = tmp.newFile("red.png");
		ImageIO.write(red, "png", file);
		// getWidth takes a null observer because the display image is a plain java.awt.Image.
		assertEquals(30, new ImageHolder(file.toURI().toURL()).getDisplayImage().getWidth(null));
		assertEquals(20, new ImageHolder(new BinaryData(file)).getDisplayImage().getHeight(null));

		try (Connection con = TestDB.connect(); Statement st = con.createStatement())
		{
			// A table left over from an aborted run is dropped first, so the create does not fail.
			st.execute("drop table if exists image_blobs");
			st.execute("create table image_blobs (id varchar(20) primary key, data blob)");
			try (PreparedStatement ps = con.prepareStatement("insert into image_blobs values (?, ?)"))
			{
				ps.setString(1, "red");
				ps.setBytes(2, Files.readAllBytes(file.toPath()));
				ps.execute();
			}
			// Reads the blob in column data of the row whose id is "red"; renderImage turns the
			// display image into a BufferedImage so its pixels can be read.
			BufferedImage fromBlob = ImageUtils.renderImage(
				new ImageHolder(new BinaryData(con, "image_blobs", "id", "red", "data")).getDisplayImage());
			assertEquals(30, fromBlob.getWidth());
			// PNG is lossless, so the pixel is still exactly red.
			assertEquals(Color.RED.getRGB(), fromBlob.getRGB(5, 5));
			// The table is dropped only when every check passed; a leftover table is dropped at
			// the start of the next run.
			st.execute("drop table image_blobs");
		}
	}

	@Test
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void readsThumbnailsFromDatabase() throws Exception
	{
		File file = tmp.newFile("green.png");
		// The full image is 300 by 200, while the thumbnail stored in the table is 30 by 20, so
		// the checks can tell which one was loaded.
		ImageIO.write(ImageUtils.paintImage(Color.GREEN, new Dimension(300, 200)), "png", file);
		URL url = file.toURI().toURL();
		try (Connection con = TestDB.connect(); Statement st = con.createStatement())
		{
			st.execute("drop table if exists image_thumbs");
			st.execute("create table image_thumbs (id int primary key, thumb blob, url varchar(255), name varchar(50))");
			try (PreparedStatement ps = con.prepareStatement("insert into image_thumbs values (?, ?, ?, ?)"))
			{
				ps.setInt(1, 7);
				// The thumbnail is stored as PNG bytes.
				ps.setBytes(2, ImageUtils.serialize(ImageUtils.paintImage(Color.GREEN, new Dimension(30, 20)), "png"));
				ps.setString(3, url.toString());
				ps.setString(4, "green picture");
				ps.execute();
			}
			SQLDatabase db = new SQLDatabase(con);
			// A class literal cannot carry type arguments, so a raw cast gives the generic Class.
			Class<ImageURLEntry.Thumbnail<ImageURLEntry>> type = (Class) ImageURLEntry.Thumbnail.class;
			// Maps the table's columns id, thumb, url and name onto thumbnails that refer to
			// ImageURLEntry.
			final JDBCRowStore<ImageURLEntry.Thumbnail<ImageURLEntry>> store = ThumbnailMapper.createStore(db, type, ImageURLEntry.class,
				"image_thumbs", "id", "thumb", "url", "name");
			// The read runs in a transaction on db; false is passed as is.
			ImageURLEntry.Thumbnail<ImageURLEntry> thumb = DBUtils.runInTransaction(
				(Callable<ImageURLEntry.Thumbnail<ImageURLEntry>>) () -> store.getEntry(7), db.getTransaction(), false);
			// The thumbnail's toString gives the name column.
			assertEquals("green picture", thumb.toString());
			assertEquals(url, thumb.getURL());
			assertEquals(30, thumb.getThumbnail().getWidth(null));
			assertEquals(ImageURLEntry.class, thumb.getReferenceClass());
			// The thumbnail is 30 wide, but an ImageURLEntry loads the full 300-wide image from
			// the URL.
			assertEquals(300, new ImageURLEntry(thumb.getID(), thumb.getURL()).getImage().getWidth(null));
			st.execute("drop table image_thumbs");
		}
	}
}
