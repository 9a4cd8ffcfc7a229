package com.lanrerel.sql;

import com.lanrerel.db.AbstractDatabase;
import com.lanrerel.db.DBClassStore;
import com.lanrerel.db.DBEntry;
import com.lanrerel.db.WrappedDBClassStore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Hashtable;

/**
 * A dbclass store with an additional extending mapping via sql column to topic mappings
 * @param <T> the {@link DBEntry} type
 */
public class WrappedDBClassStoreMapping<T extends DBEntry> extends WrappedDBClassStore<T> implements MappingInfo {
	protected final MappingInfo mi;
	/**
	 * Local overrides layered on top of mi. Lookups check these before delegating to mi. Hashtable
	 * rejects null keys and values.
	 */
	private final Hashtable<String, String> columnDisplayNames = new Hashtable<String, String>();
	private final Hashtable<Object, String> topicMapping = new Hashtable<Object, String>();
	/**
	 * Marks removed topics so that they also hide mi's mapping, not just a local one.
	 */
	private final HashSet<Object> removedTopics = new HashSet<Object>();
	private final Hashtable<Object, ArrayList<String>> columnTopics = new Hashtable<Object, ArrayList<String>>();
	
	/**
	 * Creates a new wrapped store mapping the given store
	 * @param store the store to map
	 * @throws NullPointerException if no {@link MappingInfo} can be extracted 
	 */
	public WrappedDBClassStoreMapping(DBClassStore<T> store){
		this(store, AbstractDatabase.extractInterface(store, MappingInfo.class));
	}
	
	/**
	 * Creates a new wrapped store mapping the given store
	 * @param store the store to map
	 * @param mi a {@link MappingInfo} to delegate to
	 * @throws NullPointerException if the given MappingInfo is null
	 */
	public WrappedDBClassStoreMapping(DBClassStore<T> store, MappingInfo mi){
		super(store);
		// Also reached through the one-argument constructor when no MappingInfo can be extracted.
		if (mi == null) throw new NullPointerException("No Mapping info given.");
		this.mi = mi;
	}
	
	/**
	 * Adds or replaces the given topic mapping
	 * @param topic a topic type
	 * @param mapping the column name
	 * @return the previous mapping or null
	 */
	public synchronized String addTopicMapping(Object topic, String mapping){
		// Adding a mapping again lifts a previous removal.
		removedTopics.remove(topic);
		return topicMapping.put(topic, mapping);
	}
	
	/**
	 * Removes the topic mapping from this store
	 * @param topic a topic
	 * @return the previous mapping or null
	 */
	public synchronized String removeTopicMapping(Object topic){
		// The topic is marked even when there was no local mapping, so it resolves to null until
		// addTopicMapping is called for it.
		removedTopics.add(topic);
		return topicMapping.remove(topic);
	}
	
	/**
	 * Removes the column names for the given topic
	 * @param topic a topic
	 * @return the previous column names or null
	 */
	public synchronized ArrayList<String> removeColumnTopics(Object topic){
		// Not a removal mark: afterwards getColumnsForTopic falls back to mi again.
		return columnTopics.remove(topic);
	}
	
	/**
	 * Sets the names of the columns that are supported by this topic.
	 * Previously set columns are replaced.
	 * @param topic a topic to which the columns are mapped
	 * @param columnNames the table column names that functionally equivalent and 
	 * that should be mapped to a single function to enable access through given topic.
	 */
	public synchronized void setColumnsForTopic(Object topic, String...columnNames) {
		// The columns are copied, so later changes to the array do not affect the mapping. A null
		// array throws NullPointerException.
		columnTopics.put(topic, new ArrayList<String>(Arrays.asList(columnNames)));
	}

	/**
	 * Adds columns to the already given one
	 * @param topic the topic to which the given columns should be added
	 * @param columnNames the columns to add
	 */
	public synchronized void addColumnsForTopic(Object topic, String...columnNames) {
		if (columnNames == null || columnNames.length == 0) return;
		
		ArrayList<String> list = columnTopics.get(topic);
		// Null and duplicate names are skipped. The list is stored only if it is non-empty, so
		// all-null input creates no entry.
		if (list == null) list = new ArrayList<String>(columnNames.length);
		
		for (String column : columnNames){
			if (column != null && !list.contains(column)){
				list.add(column);
			}
		}
		
		if (list.size() > 0) columnTopics.put(topic, list);
	}
	
	/**
	 * @return the internal column display name mapping to enable adding more
	 */
	public Hashtable<String, String> getColumnDisplayMapping(){
		// The returned table is live. Entries added to it take effect in getDisplayNameForColumn
		// at once.
		return columnDisplayNames;
	}
	
	@Override
	public String[] getColumnNames() {
		return mi.getColumnNames();
	}

	/**
	 * @return the topics for which columns are supported for this store
	 */
	public synchronized String[] getSupportedTopicColumns() {
		// Keys are copied into a String array, using the string form of non-String keys.
		ArrayList<String> topics = new ArrayList<String>(columnTopics.size());
		for (Object topic : columnTopics.keySet())
			topics.add(String.valueOf(topic));
		return topics.toArray(new String[topics.size()]);
	}

	@Override
	public synchronized String[] getColumnsForTopic(Object topic) {
		ArrayList<String> list = columnTopics.get(topic);
		// Local columns replace mi's columns for this topic entirely. The two are never merged.
		if (list == null) return mi.getColumnsForTopic(topic);
		
		return list.toArray(new String[list.size()]);
	}

	@Override
	public int getColumnSize(String columnName)
			throws IllegalArgumentException {
		return mi.getColumnSize(columnName);
	}

	@Override
	public String getDisplayColumn() {
		return mi.getDisplayColumn();
	}

	@Override
	public synchronized String getDisplayNameForColumn(String columnName) {
		String label = columnDisplayNames.get(columnName);
		if (label != null) return label;
		return mi.getDisplayNameForColumn(columnName);
	}

	@Override
	public String getIDColumn() {
		return mi.getIDColumn();
	}

	@Override
	public synchronized String getMappingForTopic(Object topic) {
		// Order of lookup: removal mark first, then local mapping, then mi.
		if (removedTopics.contains(topic)) return null;
		
		String mapping = topicMapping.get(topic);
		if (mapping != null) return mapping;
		
		return mi.getMappingForTopic(topic);
	}

	@Override
	public int getSQLTypeforColumn(String columnName)
			throws IllegalArgumentException {
		return mi.getSQLTypeforColumn(columnName);
	}

	@Override
	public String getTableName() {
		return mi.getTableName();
	}

	@Override
	public String getTableQuery() {
		return mi.getTableQuery();
	}
}
