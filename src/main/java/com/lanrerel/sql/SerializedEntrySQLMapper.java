/*
 * Maps entries to table rows by storing the whole serialized entry in one column, next to its id
 * and display text. instantiate rebuilds an entry by deserializing that column. New ids come from
 * the integer sequence of the base row mapper.
 */
package com.lanrerel.sql;

import com.lanrerel.db.DBEntry;
import com.lanrerel.db.Database;
import com.lanrerel.db.DatabaseException;
import com.lanrerel.io.Data;

import java.io.IOException;
import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;

public class SerializedEntrySQLMapper<T extends DBEntry> extends
		BaseRowMapper<T> {

	private String objectStreamColumn;

	public SerializedEntrySQLMapper(Database<Connection> db, String tableName,
			String idColumnName, String displayColumn,
			String objectStreamColumnName) throws DatabaseException {
		super(db, tableName, idColumnName, displayColumn);
		objectStreamColumn = objectStreamColumnName;
	}

	@Override
	protected Map<String, Object> generateRowProperties(DBEntry entry) {
		try {
			HashMap<String, Object> map = new HashMap<String, Object>(2);
			map.put(getIDColumn(), entry.getID());
			map.put(objectStreamColumn, Data.serialize(entry));
			// When the display and id columns are the same, toString would replace the id under
			// the same key, so the id is kept.
			if (!getIDColumn().equals(getDisplayColumn()))
				map.put(getDisplayColumn(), entry.toString());
			return map;
		} catch (IOException ex) {
			// The overridden method declares no checked exceptions, so a serialization IOException
			// is rethrown unchecked.
			throw new RuntimeException(ex);
		}
	}

	@Override
	public Integer generateNewID() throws DatabaseException {
		return getNextIntID();
	}

	@SuppressWarnings("unchecked")
	@Override
	public T instantiate(RowItem row) throws Exception {
		// The column must hold the byte array written by generateRowProperties; the cast to T
		// isn't checked at this point.
		return (T) Data
				.deserialize((byte[]) row.getProperty(objectStreamColumn));
	}
}
