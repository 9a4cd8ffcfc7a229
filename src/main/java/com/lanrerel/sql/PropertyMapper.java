/*
 * Extends the base row mapper with an optional mode that carries unmapped columns into an entry's
 * properties, and properties back into columns. The reserved column set names the columns that are
 * not treated as properties. When the mode is on, mapColumnsAsProperties copies every other column
 * of a row into a PropertyEntry. mapPropertiesAsColumns adds each property not already present in
 * a column map. Each constructor passes its arguments to the base mapper and starts with an empty
 * reserved set.
 */
package com.lanrerel.sql;

import com.lanrerel.db.DBEntry;
import com.lanrerel.db.Database;
import com.lanrerel.db.DatabaseException;
import com.lanrerel.db.IDFactory;
import com.lanrerel.db.PropertyEntry;

import java.sql.Connection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public abstract class PropertyMapper<T extends DBEntry> extends BaseRowMapper<T> {
	private boolean mapRemainingColumnsAsProperties;
	/**
	 * Synchronized set that getAllReservedColumns returns without copying, so additions made by
	 * callers are seen here.
	 */
	private final Set<String> reservedColumns;
	
	public PropertyMapper(Database<Connection> db, String tableIndicator, 
							String idColumn, IDFactory idFactory, Class<T> type) 
									throws DatabaseException {
		super (db, tableIndicator, idColumn, idFactory, type);
		
		reservedColumns = Collections.synchronizedSet(new HashSet<String> ());
	}
	
	public PropertyMapper(Database<Connection> db, String tableIndicator, 
			String idColumn, String displayColumn, IDFactory idFactory, 
			Class<T> type) throws DatabaseException {
		super (db, tableIndicator, idColumn, displayColumn, idFactory, type);
		
		reservedColumns = Collections.synchronizedSet(new HashSet<String> ());
	}
	
	public PropertyMapper(Database<Connection> db, String tableName, 
							String idColumn, String displayColumn, IDFactory idFactory,
							Class<T> type, String query) throws DatabaseException {
		super (db, tableName, idColumn, displayColumn, idFactory, type, query);
		
		reservedColumns = Collections.synchronizedSet(new HashSet<String> ());
	}
	
	public PropertyMapper(Database<Connection> db, String tableIndicator, 
			String idColumn, String displayColumn) throws DatabaseException {
		super (db, tableIndicator, idColumn, displayColumn);
		
		reservedColumns = Collections.synchronizedSet(new HashSet<String> ());
	}
	
	public PropertyMapper(Database<Connection> db, String tableIndicator, 
			String idColumn) throws DatabaseException {
		super (db, tableIndicator, idColumn);
		
		reservedColumns = Collections.synchronizedSet(new HashSet<String> ());
	}
		
	public PropertyMapper(Database<Connection> db, MappingInfo mappingInfo, 
							IDFactory idFactory, Class<T> type, Object ... topics) 
									throws DatabaseException {
		super (db, mappingInfo, idFactory, type, topics);
		
		reservedColumns = Collections.synchronizedSet(new HashSet<String> ());
	}
	
	public final synchronized boolean isMapRemainingColumnsAsProperties() {
		return mapRemainingColumnsAsProperties;
	}

	public synchronized void setMapRemainingColumnsAsProperties(boolean flag) {
		this.mapRemainingColumnsAsProperties = flag;
	}

	public Set<String> getAllReservedColumns() { return reservedColumns; }
	
	public boolean mapColumnsAsProperties(RowItem row, DBEntry entry) {
		// Does nothing and returns false unless the mode is on and the entry is a PropertyEntry.
		// Returns true when at least one column was copied. With row columns id, name and color
		// and reserved {id, name}, only color becomes a property.
		if (!(entry instanceof PropertyEntry) || !mapRemainingColumnsAsProperties)
			return false;

		boolean rv = false;
		PropertyEntry pe = (PropertyEntry) entry;
		Set<String> mapped = getAllReservedColumns();

		for (String key : row.getPropertyKeys()) {
			if (!mapped.contains(key)) {
				rv = true;
				pe.setProperty(key, row.getProperty(key));
			}
		}
		
		return rv;
	}

	public boolean mapPropertiesAsColumns(DBEntry entry, Map<String, Object> map) {
		if (!mapRemainingColumnsAsProperties || !(entry instanceof PropertyEntry))
			return false;
		
		PropertyEntry pe = (PropertyEntry) entry;
		boolean flag = false;
		Map<String, Object> props = pe.getProperties();
		// Columns already in the map win over properties of the same name. Each added property
		// value passes through javaToSql with its key, and true means at least one property was
		// added.
		for (String key : props.keySet()) {
			if (!map.containsKey(key)) {
				flag = true;
				map.put(key, javaToSql(pe.getProperty(key), key));
			}
		}
		
		return flag;
	}
}
