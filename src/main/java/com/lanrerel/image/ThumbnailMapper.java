package com.lanrerel.image;

import com.lanrerel.db.Database;
import com.lanrerel.db.DatabaseException;
import com.lanrerel.db.WrongDataException;
import com.lanrerel.sql.BaseRowMapper;
import com.lanrerel.sql.JDBCRowStore;
import com.lanrerel.sql.RowItem;

import java.awt.Image;
import java.lang.reflect.Constructor;
import java.net.URL;
import java.sql.Connection;
import java.util.Map;

/**
 * ThumbnailMapper is a read-only RowMapper for ImageURLEntry.Thumbnail types.
 *
 * @param <T> the Thumbnail type
 */
public class ThumbnailMapper <T extends ImageURLEntry.Thumbnail<?>>
	extends BaseRowMapper<T>
	{

	private  String thumbnailColumn;
	private  String urlColumn;
	private  Class<? extends ImageURLEntry> imageEntryType;

	/**
	 * Constructor.
	 *
	 * @throws DatabaseException
	 */
	public ThumbnailMapper (Database<Connection> db, Class<T>
		thumbnailType,
		Class<? extends ImageURLEntry> imageEntryType, String
		tableName,
		String idColumn, String thumbnailColumn, String urlColumn,
		String displayColumn)
			throws DatabaseException
		{
		super(db, tableName, idColumn, displayColumn);
		setEntryClass(thumbnailType);
		this.imageEntryType = imageEntryType;
		this.urlColumn = urlColumn;
		this.thumbnailColumn = thumbnailColumn;
		// Rows only carry these four columns, so instantiate cannot read any other property.
		setRestrictedMappedColumns(idColumn, thumbnailColumn,
			displayColumn, urlColumn);
		}

	/**
	 * Creates a JDBCRowStore for the mapper.
	 *
	 * @param db the database
	 * @param thumbnailType the thumbnail type
	 * @param imageEntryType the image entry type
	 * @param tableName the table name
	 * @param idColumn the ID column
	 * @param thumbnailColumn the thumbnail column
	 * @param urlColumn the URL column
	 * @param displayColumn the display column
	 *
	 * @param <T> the thumbnail type
	 *
	 * @return RowStore for the thumbnails
	 *
	 * @throws DatabaseException
	 */
	public static <T extends ImageURLEntry.Thumbnail<?>> JDBCRowStore<T> 
		createStore (Database<Connection> db,
			Class<T> thumbnailType, Class<? extends ImageURLEntry>
			imageEntryType, String tableName, String idColumn, String
			thumbnailColumn, String urlColumn, String displayColumn)
				throws DatabaseException
		{
		ThumbnailMapper<T> mapper = new ThumbnailMapper<T>(db,
			thumbnailType, imageEntryType, tableName, idColumn,
			thumbnailColumn, urlColumn, displayColumn);
		return new JDBCRowStore<T>(db, mapper, thumbnailType);
		}

	/**
	 * Generate row properties for update/insert; not supported here.
	 *
	 * @param entry the thumbnail entry
	 *
	 * @return never returns normally
	 *
	 * @throws WrongDataException always
	 */
	@Override
	protected Map<String, Object> generateRowProperties (T entry)
		throws WrongDataException
		{
		// This mapper is read-only; every insert or update through its store fails here.
		throw new WrongDataException
			("update not supported on this EntryHeader");
		}

	/**
	 * Create an object for each row item.
	 *
	 * @param row the RowItem with data
	 *
	 * @return an object from the row data
	 *
	 * @throws Exception
	 */
	@Override
	public T instantiate (RowItem row) throws Exception
		{
		Image image = null;
		// A null thumbnail column leaves the image null, and the entry is still built without it.
		byte [] imageData = (byte [])row.getProperty(thumbnailColumn);
		if (imageData != null)
			image = ImageUtils.deserialize(imageData);

		// String.valueOf turns a null display value into the text "null" rather than passing null
		// on.
		String display = String.valueOf(row.getProperty(getDisplayColumn
			()));
		String url = (String)row.getProperty(urlColumn);

		// The thumbnail type needs a public constructor taking (Class, Object, Image, URL, String)
		// in this order. Otherwise getConstructor throws NoSuchMethodException.
		Constructor<T> c = getEntryClass().
			getConstructor(Class.class, Object.class,
				Image.class, URL.class, String.class);
		// A null or malformed URL column makes new URL throw, so the whole row fails to
		// instantiate.
		return c.newInstance(imageEntryType, row.getID(),
			image, new URL (url), display);
		}

	}
