package com.lanrerel.sql;

import com.lanrerel.db.DBClassStore;
import com.lanrerel.db.DBEntry;
import com.lanrerel.db.Database;
import com.lanrerel.db.DatabaseException;
import com.lanrerel.db.ReadOnlyStore;
import com.lanrerel.db.WrongDataException;
import com.lanrerel.util.Misc;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * A read-only DBCStore that is a union over several stores that have columns in common.
 * @param <T> the entry class
 */
public class UnionSqlStore<T extends DBEntry> extends WrappedDBClassStoreMapping<T> {
	/**
	 * Builds one "union all" table query over all stores. The resulting store can only be read,
	 * never written.
	 */
	static class Mapper<T extends DBEntry> extends BaseRowMapper<T> {
		private final DBClassStore<?>[] stores;
		private final ArrayList<Object> commonColumns;
		private final MappingInfo mi;
		private final boolean byTopic;
		
		public Mapper(Class<T> type, Database<Connection> db, MappingInfo mi, 
						Collection<Object> topics, DBClassStore<?>... stores) throws DatabaseException {
			// Table, id and display column come from the first store's mapping. No IDFactory is
			// used.
			super(db, mi.getTableName(), mi.getIDColumn(), mi.getDisplayColumn(), null, type);
			
			this.stores = stores;
			this.mi = mi;
			this.byTopic = topics != null;
			
			ArrayList<String> tables = new ArrayList<String>();
			ArrayList<MappingInfo> milist = new ArrayList<MappingInfo>();
			commonColumns = new ArrayList<Object>();
			
			// Numbers the aliases of wrapped subqueries, e.g. xunion1, xunion2, because a derived
			// table in a FROM clause needs an alias.
			int count = 1;
			boolean first = true;
			for (DBClassStore<?> store : stores){
				MappingInfo smi = store.getDatabase().queryStoreForInterface(store.getEntryClass(), MappingInfo.class);
				milist.add(smi);
				
				String table = smi.getTableQuery();
				if (table == null){
					table = smi.getTableName();
				}
				else if (table.toLowerCase().startsWith("select ")) {
					table = "(" + table + ") as xunion" + (count++);
				}
				
				tables.add(table);
				
				// Without topics, commonColumns holds column names intersected across all stores.
				// The first store's id column must stay among them, and this is checked after each
				// store.
				if (topics == null){
					List<String> columns = Arrays.asList(smi.getColumnNames());
					
					if (first){
						commonColumns.addAll(columns);
						first = false;
					}
					else commonColumns.retainAll(columns);
					
					if (!commonColumns.contains(mi.getIDColumn())){
						throw new IllegalArgumentException("id column is not a common column");
					}					
				}
				else {
					// With topics, commonColumns holds topics, not column names. A topic is kept
					// only where the store maps it to a column it actually has. Order follows the
					// topics collection, and duplicates are skipped.
					ArrayList<Object> columns = new ArrayList<Object>();
					Object[] cols = smi.getColumnNames();
					
					for (Object topic : topics){
						String column = smi.getMappingForTopic(topic);
						if (column != null && Misc.isObjectIn(column, cols) && !columns.contains(topic)){
							columns.add(topic);
						}
					}
					
					if (first){
						commonColumns.addAll(columns);
						first = false;
					}
					else commonColumns.retainAll(columns);
				}
				
				// Checked after each store, so the first store that leaves no overlap fails
				// construction.
				if (commonColumns.isEmpty()){
					throw new IllegalArgumentException("no common columns available");
				}
			}
			
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < stores.length; i++){
				if (sb.length() > 0){
					sb.append(" union all ");
				}
					
				sb.append("select ");
					
				// Every select lists the same common names in the same order, so the union columns
				// line up by position.
				if (topics == null){
					for (Object column : commonColumns){
						sb.append(column + ", ");
					}
				}
				else {
					MappingInfo smi = milist.get(i);
					HashSet<String> columns = new HashSet<String>();
						
					// With topics, each select lists id column, display column, then one mapped
					// column per common topic. A column name repeated within one select gets a
					// numbered alias, e.g. a second "name" becomes "name as name1". count restarts
					// at 1 for every select.
					count = 1;
					String column = smi.getIDColumn();
					columns.add(column);
					sb.append(column + ", ");
						
					column = smi.getDisplayColumn();
					sb.append(column);
					if (columns.contains(column)){
						column += count++;
						columns.add(column);
						sb.append(" as " + column);
					}
					else columns.add(column);
					sb.append(", ");
					
					for (Object topic : commonColumns){
						column = smi.getMappingForTopic(topic);
						sb.append(column);
						if (columns.contains(column)){
							column += count++;
							columns.add(column);
							sb.append(" as " + column);
						}
						else columns.add(column);
						
						sb.append(", ");
					}
				}
					
				// strip the trailing ", "
				sb.delete(sb.length() - 2, sb.length());
				sb.append(" from " + tables.get(i));
			}
			
			setTableQuery(sb.toString());
			
			setRestrictedMappedColumns(mi.getIDColumn());
		}
		
		/**
		 * A topic resolves only when it (with topics) or the first store's column for it
		 * (without topics) is contained in commonColumns. Otherwise it resolves to null.
		 */
		@Override
		public synchronized String getMappingForTopic(Object topic) {
			String value = mi.getMappingForTopic(topic);
			if (byTopic ? commonColumns.contains(topic) : commonColumns.contains(value)) return value;
			
			return null;
		}
		
		@Override
		public synchronized String[] getColumnsForTopic(Object topic) {
			if (byTopic){
				String value = getMappingForTopic(topic);
				return value == null ? new String[0] : new String[]{value};
			}
			ArrayList<String> list = new ArrayList<String>(Arrays.asList(mi.getColumnsForTopic(topic)));
			list.retainAll(commonColumns);
			return list.toArray(new String[list.size()]);
		}
		
		@Override
		public String getDisplayNameForColumn(String column) {
			return mi.getDisplayNameForColumn(column);
		}

		@Override
		@SuppressWarnings("unchecked")
		public T instantiate(RowItem row) throws Exception {
			// The row ID is tried on each store in order and the first hit wins. IDs present in
			// several stores therefore resolve to the earliest store. The result is null when no
			// store has the ID.
			for (DBClassStore<?> store : stores){
				DBEntry entry = store.getEntry(row.getID());
				if (entry != null) return getEntryClass().cast(entry);
			}
			
			return null;
		}
		
		/**
		 * The union is read-only, so rows are never generated from objects.
		 */
		@Override
		protected Map<String, Object> generateRowProperties(T object) throws WrongDataException {
			throw new UnsupportedOperationException();
		}
	}
	
	/**
	 * Creates a union over the given stores
	 * @param type a super type that is extended by all stores
	 * @param stores a collection of stores with columns in common. One store is also allowed.
	 * @throws DatabaseException if a database error occurs
	 * @throws IllegalArgumentException if a store does not extend the given type or the stores do not have enough common columns
	 */
	public UnionSqlStore(Class<T> type, DBClassStore<?>... stores) throws DatabaseException, IllegalArgumentException {
		this(type, null, stores);
	}
	
	/**
	 * Creates a union over the given stores
	 * @param type a super type that is extended by all stores
	 * @param topics a collection of topics or null to union over the available columns
	 * @param stores a collection of stores with columns in common. One store is also allowed.
	 * @throws DatabaseException if a database error occurs
	 * @throws IllegalArgumentException if a store does not extend the given type or the stores do not have enough common columns
	 */
	public UnionSqlStore(Class<T> type, Collection<Object> topics, DBClassStore<?>... stores) throws DatabaseException, IllegalArgumentException {
		super(createStore(type, topics, stores));
	}
	
	/**
	 * Database and default mapping are taken from stores[0]. Null or empty stores raise
	 * NullPointerException. Every store's entry class must be assignable to type.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends DBEntry> DBClassStore<T> createStore(Class<T> type, Collection<Object> topics, DBClassStore<?>... stores) throws DatabaseException{
		if (stores == null || stores.length == 0) throw new NullPointerException("no stores given");
		
		for (DBClassStore<?> store : stores){
			if (!type.isAssignableFrom(store.getEntryClass())){
				throw new IllegalArgumentException("not an extending class of " + type + ": " + store.getEntryClass());
			}
		}
		
		Database<Connection> db = (Database<Connection>) stores[0].getDatabase();
		MappingInfo defaultMi = db.queryStoreForInterface(stores[0].getEntryClass(), MappingInfo.class);
		
		Mapper<T> mapper = new Mapper<T>(type, db, defaultMi, topics, stores);
		JDBCRowStore<T> js = new JDBCRowStore<T>(db, mapper, type);
		
		return new ReadOnlyStore<T>(js);
	}
}
