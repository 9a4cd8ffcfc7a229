/*
 * Wraps a store of PropertyEntry objects and keeps each entry's properties in a separate detail
 * table, one row per key and value, linked by an id column. Inserts and updates write the main
 * entry through the wrapped store and then write the detail rows. Deletes remove the detail rows
 * before the main entry. Fetched entries are filled from the detail table by a fetch processor. A
 * ConnectionHelper over the database's JDBC connection runs the detail queries.
 */
package com.lanrerel.sql;

import com.lanrerel.db.AbstractDatabase;
import com.lanrerel.db.DBClassStore;
import com.lanrerel.db.DatabaseException;
import com.lanrerel.db.PropertyEntry;
import com.lanrerel.util.Misc;
import com.lanrerel.util.Processor;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class PropertyEntryTableStore<T extends PropertyEntry> 
	extends WrappedDBClassStoreMapping<T> implements PropertyEntryMapping {
	
	private String detailTable, detailIdColumn, detailKeyColumn, detailValueColumn;
	private ConnectionHelper helper;
	/**
	 * Reused restriction map for detail queries; it only ever holds the id column. The
	 * synchronized methods that fill it keep concurrent calls from mixing ids.
	 */
	private HashMap<String, Object> restrictions;
	private MappingInfo mappingInfo;

	public PropertyEntryTableStore(DBClassStore<T> store, MappingInfo mappingInfo) {
		this(store, mappingInfo.getMappingForTopic(DetailKey.TABLE), 
			mappingInfo.getMappingForTopic(DetailKey.ID),
			mappingInfo.getMappingForTopic(DetailKey.KEY),
			mappingInfo.getMappingForTopic(DetailKey.VALUE));
	}
	
	public PropertyEntryTableStore(DBClassStore<T> store,
								   String detailTable, String detailIdColumn,
								   String detailKeyColumn, String detailValueColumn)
										   throws ClassCastException {
		super(store);
		
		// The wrapped store must expose MappingInfo, because topics other than the DetailKey ones
		// are answered by it.
		this.mappingInfo = AbstractDatabase.extractInterface(store, MappingInfo.class);
		if (this.mappingInfo == null)
			throw new IllegalArgumentException("given store doesn't support MappingInfo");
		
		// The database service is cast to a JDBC Connection, which throws ClassCastException for
		// any other service type.
		Connection con = (Connection)(store.getDatabase().getDatabaseService());
		helper = new ConnectionHelper(con);
		
		this.detailTable = detailTable;
		this.detailIdColumn = detailIdColumn;
		this.detailKeyColumn = detailKeyColumn;
		this.detailValueColumn = detailValueColumn;
		restrictions = new HashMap<String, Object>(1);
		setDeleteEntriesIndividually(true);
		// Entries handed to this processor get their properties loaded from the detail table. A
		// null entry passes through as null, and SQL errors become DatabaseException.
		setFetchProcessor(new Processor<T, DatabaseException>() {
			public T process(T entry) throws DatabaseException {
				if (entry == null)
					return null;
				
				try {
					initializeDetails(entry);
					return entry;
				} catch (SQLException ex) {
					throw new DatabaseException(ex);
				}
			}
		});
	}
	
	protected synchronized void initializeDetails(T entry) throws SQLException {
		if (detailIdColumn != null)
			restrictions.put(detailIdColumn, entry.getID());
		ResultSet rs = helper.filterTable(detailTable, restrictions);
		try {
			while (rs.next())
				entry.setProperty(rs.getString(detailKeyColumn),
							      rs.getObject(detailValueColumn));
		} finally {
			// Closing the statement also closes its result set, even when reading a row fails.
			rs.getStatement().close();
		}
	}
	
	/**
	 * Writes one detail row per property, reusing one map for each row. Values are stored as their
	 * toString text, and null stays null. For example, properties {color=red, size=3} with id 7
	 * give rows (7, color, red) and (7, size, 3).
	 */
	protected synchronized void insertDetails(Object id, T entry) throws SQLException {
		Map<String, Object> props = entry.getProperties();
		HashMap<String, Object> map = new HashMap<String, Object> (3);
		for (String key : props.keySet()) {
			map.clear();
			if (detailIdColumn != null)
				map.put(detailIdColumn, id);
			
			map.put(detailKeyColumn, key);
			
			Object value = props.get(key);
			value = value == null ? null : value.toString();
			map.put(detailValueColumn, value);
			
			helper.insertRow(detailTable, map);
		}
	}
	
	protected synchronized void deleteDetails(Object id) throws SQLException {
		if (detailIdColumn != null)
			restrictions.put(detailIdColumn, id);
		
		helper.deleteRows(detailTable, restrictions);
	}

	public String getDetailTable() {
		return detailTable;
	}

	public String getDetailIdColumn() {
		return detailIdColumn;
	}

	public String getDetailKeyColumn() {
		return detailKeyColumn;
	}

	public String getDetailValueColumn() {
		return detailValueColumn;
	}
	
	public synchronized boolean deleteEntry(Object id) throws DatabaseException {
		try {
			deleteDetails(id);
		} catch (SQLException ex) {
			throw new DatabaseException(ex);
		}
		
		return store.deleteEntry(id);
	}
	
	public synchronized Object insertAsNew(T entry) throws DatabaseException {
		// The main entry is stored first, because its detail rows need the id the wrapped store
		// returns.
		Object id = store.insertAsNew(entry);

		try {
			insertDetails(id, entry);
		} catch (SQLException ex) {
			throw new DatabaseException(ex);
		}

		return id;
	}
	
	public synchronized void insert(T entry) throws DatabaseException {
		store.insert(entry);

		try {
			insertDetails(entry.getID(), entry);
		} catch (SQLException ex) {
			throw new DatabaseException(ex);
		}
	}
		
	public synchronized void update(T entry) throws DatabaseException {
		store.update(entry);

		try {
			// Updates replace all detail rows: the old ones are deleted and the current properties
			// inserted, so properties removed from the entry disappear from the table.
			deleteDetails(entry.getID());
			insertDetails(entry.getID(), entry);
		} catch (SQLException ex) {
			throw new DatabaseException(ex);
		}
	}


	public Set<String> getPropertyKeys() throws SQLException {
		HashSet<Object> all = helper.getDistinctValues(detailTable, detailKeyColumn);
		HashSet<String> set = new HashSet<String>();
		
		for (Object obj : all)
			set.add(obj == null ? null : obj.toString());
		
		return set;
	}

	public Set<?> getValuesForProperty(String key) throws SQLException {
		HashMap<String, Object> map = new HashMap<String, Object>(1);
		// A null key leaves the map empty, so distinct values across all keys are returned.
		if (key != null)
			map.put(detailKeyColumn, key);
		
		return helper.getDistinctValues(detailTable, detailValueColumn, map);
	}

	public void deleteAttributeKey(String key) throws SQLException {
		if (key == null)
			throw new NullPointerException();
		
		helper.deleteRow(detailTable, detailKeyColumn, key);
	}

	public void renameAttributeKey(String oldName, String newName) 
			throws SQLException, NullPointerException {
		// oldName must not be null, since equals is called on it. Equal names need no work.
		if (oldName.equals(newName))
			return;
		
		ResultSet rs = null;
		HashMap<String, Object> map = new HashMap<String, Object> (2);
		map.put(detailKeyColumn, oldName);
		// skip entries that already carry the new key
		StringBuilder sb = new StringBuilder("select " + detailIdColumn + 
						" from " + detailTable + " where ");
		sb.append(detailKeyColumn + "=?");
		// The subselect finds ids that already have a row with newName, and NOT IN excludes them.
		// Example: ids 1 and 2 hold oldName and id 2 also holds newName, so only id 1's row is
		// renamed.
		SubSelectCondition ssc = new SubSelectCondition
			(SubSelectCondition.Operator.IN, sb.toString(), newName);
		// Without an id column the exclusion is dropped, and every row with oldName is renamed.
		if (detailIdColumn != null)
			map.put(detailIdColumn, new NotCondition(ssc));
		
		try {
			rs = helper.filterTableUpdateable(detailTable, map);
			while (rs.next()) {
				rs.updateString(detailKeyColumn, newName);
				rs.updateRow();
			}
		} finally {
			if (rs != null)
				rs.getStatement().close();
		}
	}

	public void replaceValuesForKey(String key, String oldValue, 
			String newValue) throws SQLException {
		if (Misc.same(oldValue, newValue))
			return;
		
		// Builds "update T set V=? where K=? and V=?", so only rows of that key whose value equals
		// oldValue change.
		StringBuilder sb = new StringBuilder("update " + detailTable + " set ");
		sb.append(detailValueColumn + "=? where " + detailKeyColumn);
		sb.append("=? and " + detailValueColumn + "=?");
		PreparedStatement pst = helper.getConnection().prepareStatement(sb.toString());
		try {
			pst.setString(1, newValue);
			pst.setString(2, key);
			pst.setString(3, oldValue);
			pst.executeUpdate();
		} finally {
			pst.close();
		}
	}
	
	@Override
	public String getMappingForTopic(Object topic) {
		// The four DetailKey topics come from this store's own fields; any other topic goes to the
		// wrapped store's MappingInfo.
		if (topic.equals(DetailKey.TABLE))
			return detailTable;
		else if (topic.equals(DetailKey.ID))
			return detailIdColumn;
		else if (topic.equals(DetailKey.KEY))
			return detailKeyColumn;
		else if (topic.equals(DetailKey.VALUE))
			return detailValueColumn;
		else 
			return mappingInfo.getMappingForTopic(topic);
	}
}
