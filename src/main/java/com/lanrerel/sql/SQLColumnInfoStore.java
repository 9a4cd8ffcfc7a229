package com.lanrerel.sql;

import com.lanrerel.db.AbstractDatabase;
import com.lanrerel.db.DBClassStore;
import com.lanrerel.db.DBEntry;
import com.lanrerel.db.DatabaseException;
import com.lanrerel.db.WrappedDBClassStore;
import com.lanrerel.util.Filter;
import com.lanrerel.util.Misc;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.Set;

/**
 * An entry store that is created for a given store and defines methods to
 * utilize DB table column information. It extends a basic WrappedDBClassStore
 * and adds all methods and operations from the SQLColumnInfo interface.
 * These methods only work on a JDBC database.
 * It is constructed from a given delegate store which must support MappingInfo.
 * @param <T> type of entry objects managed by this store 
 */
public class SQLColumnInfoStore<T extends DBEntry> extends WrappedDBClassStore<T> implements SQLColumnInfo {
	private final MappingInfo mi;
	private final ConnectionHelper helper;
	/**
	 * Creates a new SQLColumnInfoStore for a given delegate store.
	 * @param store delegate store
	 * @throws IllegalArgumentException if the given store does not support a MappingInfo
	 */
	public SQLColumnInfoStore(DBClassStore<T> store) {
		super(store);
		// MappingInfo supplies the table name and query for every operation, so a store without it
		// is rejected here.
		mi = AbstractDatabase.extractInterface(store, MappingInfo.class);
		if(mi == null) throw new IllegalArgumentException("given store doesn't support MappingInfo");
		// The database service must be a JDBC Connection; any other service makes this cast throw
		// ClassCastException.
		helper = new ConnectionHelper((Connection) store.getDatabase().getDatabaseService());
	}
	/**
	 * Returns the assigned object row mapper.
	 * @return assigned object row mapper or null if the store wraps no JDBCRowStore
	 */
	public ObjectRowMapper<T> getMapper() {
		JDBCRowStore<?> jstore = Misc.unwrap(store, JDBCRowStore.class);
		// Null when no JDBCRowStore is in the wrapping chain. The mapper's entry type is assumed
		// to match T.
		return jstore == null ? null : (ObjectRowMapper<T>) jstore.getMapper();
	}
	@Override
	public boolean containsColumnValue(String column, Object value) throws DatabaseException {
		try {
			// Read operations prefer the table query and fall back to the table name only when no
			// query is set.
			String table = mi.getTableQuery();
			if(table == null) table = mi.getTableName();
			return helper.contains(table, column, value);
		} catch(SQLException ex) {
			throw new DatabaseException(ex);
		}
	}
	@Override
	public int countDistinctValues(String column, Map<String, Object> sqlRestrictions) throws DatabaseException {
		try {
			String table = mi.getTableQuery();
			if(table == null) table = mi.getTableName();
			return helper.countDistinctValues(table, column, sqlRestrictions);
		} catch(SQLException ex) {
			throw new DatabaseException(ex);
		}
	}
	@Override
	public Set<?> getDistinctValues(String column, Map<String, Object> sqlRestrictions) throws DatabaseException {
		try {
			String table = mi.getTableQuery();
			if(table == null) table = mi.getTableName();
			return helper.getDistinctValues(table, column, sqlRestrictions);
		} catch(SQLException ex) {
			throw new DatabaseException(ex);
		}
	}
	@Override
	public Map<?, Integer> getDistinctValuesWithCount(Map<String, Object> sqlRestrictions, String... column) throws DatabaseException {
		try {
			String table = mi.getTableQuery();
			if(table == null) table = mi.getTableName();
			return helper.getDistinctValuesWithCount(table, sqlRestrictions, column);
		} catch(SQLException ex) {
			throw new DatabaseException(ex);
		}
	}
	@Override
	public Object getFunctionValueForColumn(String column, SQLFunction func, Map<String, Object> sqlRestrictions) throws DatabaseException {
		try {
			String table = mi.getTableQuery();
			if(table == null) table = mi.getTableName();
			return helper.getFunctionValue(table, column, func, sqlRestrictions);
		} catch(SQLException ex) {
			throw new DatabaseException(ex);
		}
	}
	@Override
	public int getMaxLength(String textColumn, Map<String, Object> sqlRestrictions) throws DatabaseException {
		try {
			String table = mi.getTableQuery();
			if(table == null) table = mi.getTableName();
			return helper.getMaxTextLength(table, textColumn, sqlRestrictions);
		} catch(SQLException ex) {
			throw new DatabaseException(ex);
		}
	}
	@Override
	public int replaceColumnValue(String column, Object oldValue, Object newValue, boolean useQueryIfApplicable)
	throws DatabaseException {
		try {
			// Unlike the read methods, this uses the table name by default. The query is used only
			// when requested and present.
			String table = useQueryIfApplicable ? mi.getTableQuery() : mi.getTableName();
			if(useQueryIfApplicable && table == null) {
				table = mi.getTableName();
			}
			int replacedCount = helper.replace(table, column, oldValue, newValue);
			// let the database's store drop affected entries; this store ignores the UpdateFilter itself
			Filter<? super T> filter = new SQLColumnInfo.UpdateFilter(column, oldValue, newValue, useQueryIfApplicable);
			store.getDatabase().getStore(getEntryClass()).deleteEntries(filter);
			return replacedCount;
		} catch(SQLException ex) {
			throw new DatabaseException(ex);
		}
	}
	@Override
	public synchronized int deleteEntries(Filter<? super T> filter) throws DatabaseException {
		// UpdateFilter cannot evaluate entries. Returning 0 keeps the delete in replaceColumnValue
		// from reaching accept when the database hands back this store.
		if(filter instanceof SQLColumnInfo.UpdateFilter) {
			return 0;
		}
		return super.deleteEntries(filter);
	}
}
