package com.lanrerel.sql;

import com.lanrerel.db.PropertyEntryImpl;
import com.lanrerel.io.Data;
import com.lanrerel.util.Strings;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * A RowItem is a representation of a row in a database table.
 * A row is represented as a set of table name, identifier field, and identifier
 * value. All other table columns are stored inside a internal property map and
 * can be accessed by the normal property methods getProperty and setProperty.
 */
public class RowItem extends PropertyEntryImpl {
	/**
	 * The class tracks edits through a private dirty flag. That flag changes only through the
	 * listener registered in the main constructor and through setDirty.
	 */
	private static final long serialVersionUID = 8611873943850983015L;
	/** table name of row */
	private String tableName;
	/** identifier column of row */
	private String idColumn;
	/** array of all non-identifier columns */
	private String[] columns;
	/** 
	 * true if and only if any non-identifier column was set after object 
	 * construction or last store operation. 
	 */
	private volatile boolean dirty = false;
	/**
	 * Column to class type mapping to validate that fields match 
	 * input data.
	 */
	private Map<String, Class<?>> meta;

	/**
	 * Creates a new RowItem from a donor row that is stored in the same
	 * database table with a given identifier value.
	 * @param id identifier value
	 * @param row donor row to copy database table details from
	 */
	public RowItem(Object id, RowItem row) {
		// The columns array is shared with the donor, not cloned, so sameTable holds between the
		// two rows. This constructor registers no change listener, so only setDirty changes this
		// row's dirty flag.
		super(id, row.props);
		this.tableName = row.tableName;
		this.idColumn = row.idColumn;
		this.columns = row.columns;
	}
	/**
	 * Creates a new RowItem for a given set of columns in a specified 
	 * database table with a given identifier value.
	 * @param tableName database table name
	 * @param idColumn identifier column name
	 * @param id identifier value
	 * @param columns array of all non-identifier columns
	 */
	public RowItem(String tableName, String idColumn, Object id, String... columns) {
		// Starts from an empty mutable map, so no column has a value yet.
		this(tableName, idColumn, id, new HashMap(), columns);
	}
	/**
	 * Creates a new RowItem for a given set of columns in a specified 
	 * database table with a given identifier value.
	 * @param tableName database table name
	 * @param idColumn identifier column name
	 * @param id identifier value
	 * @param props internal entry properties
	 * @param columns array of all non-identifier columns
	 */
	public RowItem(String tableName, String idColumn, Object id, Map<String, ?> props, 
					String... columns)
	{
		super(id, props);
		this.tableName = tableName;
		this.idColumn = idColumn;
		this.columns = columns;
		// Once change support is on, any property change event marks the row dirty. Nothing here
		// clears the flag again; callers use setDirty(false) after storing.
		setChangeListenerSupport(true);
		addPropertyChangeListener(new PropertyChangeListener() {
			@Override
			public void propertyChange(PropertyChangeEvent ev) {
				dirty = true;
			}
		});
	}
	/**
	 * Sets the column to class type mapping to validate that fields match 
	 * the input data type for each column.
	 * @param meta column to class type mapping to validate that fields match the input data type for each column
	 */
	public synchronized void setMetaData(Map<String, Class<?>> meta) {
		this.meta = meta;
	}
	/**
	 * Returns the column to class type mapping to validate that fields match 
	 * the input data type for each column.
	 * @return column to class type mapping to validate that fields match the input data type for each column
	 */
	public Map<String, Class<?>> getMetaData() {
		return meta;
	}
	@Override
	protected synchronized void checkPropertyChange(String key, Object value) throws IllegalArgumentException {
		// A type map, when set, replaces the column list check entirely. The key must be in the
		// map, null passes for any mapped column, and other values must be instances of the mapped
		// class or a subclass. E.g. with {"age" -> Number}, Integer 5 passes and "5" throws.
		if(meta != null) {
			if(!meta.containsKey(key)) {
				throw new IllegalArgumentException("column " + key + " not present in this row");
			} else if(value == null) {
				return;
			} else if(!meta.get(key).isAssignableFrom(value.getClass())) {
				throw new IllegalArgumentException(value.getClass() + 
						" not an instance of " + meta.get(key));
			}
			return;
		}
		// Without a type map, an empty column array accepts any key. Otherwise the key must equal
		// one listed column exactly (case-sensitive).
		if(columns.length < 1) return;
		for(String c : columns) {
			if(c.equals(key)) return;
		}
		throw new IllegalArgumentException("column " + key + " not present in this row");
	}
	/**
	 * Checks if any of the current property values have been changed;
	 * true if any value has been changed between construction / storing
	 * and this method call and false otherwise;
	 */
	public boolean isDirty() {
		return dirty;
	}
	/**
	 * Used to set the dirty state of this RowItem.
	 * @param flag new dirty state
	 */
	public void setDirty(boolean flag) {
		this.dirty = flag;
	}
	/**
	 * Returns the database table name of this RowItem.
	 * @return database table name of this RowItem
	 */
	public String getTableName() {
		return tableName;
	}
	/**
	 * Sets the table name for this row item.
	 * @param tableName new table name
	 */
	public void setTableName(String tableName) {
		this.tableName = tableName;
	}
	/**
	 * Returns the identifier column name of this RowItem.
	 * @return identifier column name of this RowItem
	 */
	public String getIdColumn() {
		return idColumn;
	}
	/**
	 * Sets the identifier column field name for this row item.
	 * @param idColumn new identifier column name
	 */
	public void setIdColumn(String idColumn) {
		this.idColumn = idColumn;
	}
	/**
	 * Returns the array of all columns (except the identifier column)
	 * of this RowItem.
	 * @return array of all columns (except the identifier column) of this RowItem
	 */
	public String[] getColumns() {
		return columns;
	}
	/**
	 * Compares whether two RowItems point to the same database
	 * structures. If this methods returns true then these two RowItems
	 * can be saved with the same insert statement.
	 * @param row a row item
	 * @return true if and only if the given row item is in the same database table (incl. column names and order)
	 */
	public boolean sameTable(RowItem row) {
		// Column order counts: {"a","b"} and {"b","a"} are different here, because one insert
		// statement lists columns in a fixed order.
		if(!Strings.same(tableName, row.tableName)) return false;
		if(!Strings.same(idColumn, row.idColumn)) return false;
		if(!Arrays.equals(columns, row.columns)) return false;
		return true;
	}
	/**
	 * Sets the array of all columns (except the identifier column) of
	 * this RowItem. Values already present in the property set are
	 * left untouched.
	 * @param columns array of all columns (except the identifier column)
	 * @throws NullPointerException if the array was null
	 */
	public void setColumns(String[] columns) throws NullPointerException {
		// Rejected now so that checkPropertyChange and getColumnProperties never loop over a null
		// array.
		if(columns == null) {
			throw new NullPointerException();
		}
		this.columns = columns;
	}
	@Override
	public boolean equals(Object obj) {
		// The id and properties are compared by the superclass. Unlike sameTable, the columns
		// array is not compared here.
		if(!super.equals(obj)) return false;
		if( !(obj instanceof RowItem)) return false;
		RowItem ri = (RowItem) obj;
		if(!Strings.same(tableName, ri.tableName)) return false;
		if(!Strings.same(idColumn, ri.idColumn)) return false;
		return true;
	}
	/**
	 * Returns a mapping with all property names and their corresponding
	 * values as defined through the getColumns method.
	 * @return a mapping with all properties in this entry
	 */
	public Map<String, Object> getColumnProperties() {
		HashMap<String, Object> map = new HashMap();
		// Only listed non-identifier columns are included; the id is left out. A column without a
		// stored value still appears with whatever getProperty returns.
		for(String c : getColumns()) {
			map.put(c, getProperty(c));
		}
		return map;
	}
	@Override
	public String toString() {
		return super.toString() + " (table=" + tableName + ", idField=" + idColumn + ")";
	}
	/**
	 * Synchronized short-cut to loadStreams(props). 
	 * @throws IOException if any stream operation failed
	 * @see #loadStreams(java.util.Map) 
	 */
	public synchronized void loadStreams() throws IOException {
		loadStreams(props);
	}
	/**
	 * Loads all BLOBs from streams into a byte array for a given
	 * properties map. All entries with a value that is an instance of an
	 * InputStream will be read and replaced with a byte array containing
	 * the stream content. Furthermore, all Reader instances will be read
	 * and replaced with a StringBuffer holding their content. This method
	 * can be used as a preparation step before storing data because JDBC
	 * streams cannot be reused which would cause problems when saving the
	 * information to multiple storage units.
	 * @param map a mapping from column names to their values
	 * @throws IOException if any stream operation failed
	 */
	public static void loadStreams(Map<String, Object> map) 
	throws IOException {
		// For a HashMap, putting a new value under an existing key is not a structural change, so
		// this loop may replace values while iterating. It must never add keys.
		for(String key : map.keySet()) {
			Object value = map.get(key);
			// Each stream is read to its end once. A second call sees StringBuffer or byte[]
			// values and leaves them as they are. The StringBuffer is the type prepareStreams
			// turns back into a Reader.
			if(value instanceof Reader) {
				StringWriter writer = new StringWriter();
				Data.transfer((Reader) value, writer);
				map.put(key, writer.getBuffer());
			} else if(value instanceof InputStream) {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				Data.transfer((InputStream) value, out); 
				map.put(key, out.toByteArray());
			}
		}
	}
	/**
	 * Synchronized short-cut to prepareStreams(props). 
	 * @see #prepareStreams(java.util.Map) 
	 */
	public synchronized void prepareStreams() {
		prepareStreams(props);
	} 
	/**
	 * Turns loaded values back into streams for a given properties map.
	 * All StringBuffer values are replaced with a StringReader and all
	 * byte array values are replaced with a ByteArrayInputStream over
	 * their content.
	 * @param map a mapping from column names to their values
	 */
	public static void prepareStreams(Map<String, Object> map) {
		// A fresh reader or stream is built from the loaded content on every call. Running this
		// before each write lets the same data be stored more than once. Only StringBuffer is
		// converted; String and StringBuilder values stay as they are.
		for(String key : map.keySet()) {
			Object value = map.get(key);
			if(value instanceof StringBuffer) {
				map.put(key, new StringReader(value.toString()));
			} else if(value instanceof byte[]) {
				map.put(key, new ByteArrayInputStream((byte[]) value));
			}
		}
	}
	/**
	 * Extracts a RowItem from a database query result. This method
	 * requires that the SQL query result contains a field for the given id
	 * field name that contains a identification value that is unique within
	 * the whole source table. This value will be stored inside the
	 * result RowItem as the id field value. The table name is taken from
	 * the result set metadata of the id column. The created RowItem
	 * contains all field values of the current query row.
	 * @param rs result set of an SQL query
	 * @param idField column name of identification field
	 * @return extracted row as a RowItem object
	 * @throws SQLException if any JDBC database error occurred
	 */
	public static RowItem extractRow(ResultSet rs, String idField) 
	throws SQLException {
		ResultSetMetaData meta = rs.getMetaData();
		int columnCount = meta.getColumnCount();
		// Exactly one result column must be named idField, since one slot is left for it. E.g. 4
		// columns including the id give 3 names. With no match, the fourth name throws
		// ArrayIndexOutOfBoundsException; with two matches, one slot stays null.
		String[] columnNames = new String[columnCount-1];
		Object id = null;
		int idColumn = 0;
		int c = 0;
		HashMap<String, Object> map =  new HashMap();
		for(int column=1; column<=columnCount; column++) {
			String columnName = meta.getColumnName(column);
			if(columnName.equals(idField)) {
				id = rs.getObject(columnName);
				idColumn = column;
			} else {
				map.put(columnName, rs.getObject(columnName));
				columnNames[c++] = columnName;
			}
		}
		// The table name is taken from the id column's metadata through its 1-based JDBC index.
		// JDBC drivers return "" when the table is not applicable.
		return new RowItem(meta.getTableName(idColumn), idField, id, map, columnNames);
	}
}
