/*
 * Wraps a store of entry headers and adds the property operations of a separate property-entry
 * store, so callers can list, rename, delete or replace property keys and values through the
 * header store. Every PropertyEntryMapping call is forwarded unchanged. Mapping lookups for the
 * four DetailKey topics are answered from the property store's MappingInfo, while all other topics
 * go to the wrapped header store.
 */
package com.lanrerel.sql;

import com.lanrerel.db.DBClassStore;
import com.lanrerel.db.EntryHeader;
import com.lanrerel.db.PropertyEntry;

import java.sql.SQLException;
import java.util.Set;

public class PropertyEntryHeaderStore<T extends EntryHeader<?>> 
	extends WrappedDBClassStoreMapping<T> implements PropertyEntryMapping {
	
	private final PropertyEntryMapping propertyEntryMapping;
	private final MappingInfo propertyEntryMappingInfo;
	
	/**
	 * Finds the store for the given property entry class in the header store's own database and
	 * uses it as the property store.
	 */
	@SuppressWarnings("unchecked")
	public <E extends PropertyEntry> 
	PropertyEntryHeaderStore(DBClassStore<T> store, Class<E> propertyEntryType) {
		this(store, store.getDatabase().getStore(propertyEntryType));
	}
	
	/**
	 * Queries the property store's database for its PropertyEntryMapping and MappingInfo
	 * implementations for the store's entry class. If either lookup yields null, the
	 * three-argument constructor rejects it.
	 */
	@SuppressWarnings("unchecked")
	public <E extends PropertyEntry> 
	PropertyEntryHeaderStore(DBClassStore<T> headerStore, 
							 DBClassStore<E> propertyEntryStore) {
		this(headerStore, 
			 propertyEntryStore.getDatabase().
 				queryStoreForInterface(propertyEntryStore.getEntryClass(), 
					PropertyEntryMapping.class), 
					
			 propertyEntryStore.getDatabase().
				queryStoreForInterface(propertyEntryStore.getEntryClass(), 
					MappingInfo.class));
	}
	
	
	public <E extends PropertyEntry> 
	PropertyEntryHeaderStore(DBClassStore<T> headerStore,
							 PropertyEntryMapping propertyEntryMapping,
							 MappingInfo propertyEntryMappingInfo) {
		super(headerStore);
		
		this.propertyEntryMapping = propertyEntryMapping;
		this.propertyEntryMappingInfo = propertyEntryMappingInfo;
		
		// The check runs after super has already wrapped the header store. An incomplete mapping
		// therefore fails construction with IllegalArgumentException rather than failing at first
		// use.
		if (propertyEntryMapping == null || propertyEntryMappingInfo == null)
			throw new IllegalArgumentException("insufficient mapping info");
	}
	
	@Override
	public void deleteAttributeKey(String key) throws SQLException {
		propertyEntryMapping.deleteAttributeKey(key);
	}

	@Override
	public Set<String> getPropertyKeys() throws SQLException {
		return propertyEntryMapping.getPropertyKeys();
	}

	@Override
	public Set<?> getValuesForProperty(String key) throws SQLException {
		return propertyEntryMapping.getValuesForProperty(key);
	}

	@Override
	public void renameAttributeKey(String oldName, String newName) throws SQLException, NullPointerException {
		propertyEntryMapping.renameAttributeKey(oldName, newName);
	}

	@Override
	public void replaceValuesForKey(String key, String oldValue, String newValue) throws SQLException {
		propertyEntryMapping.replaceValuesForKey(key, oldValue, newValue);
	}
	
	@Override
	public String getMappingForTopic(Object topic) {
		// A null topic throws NullPointerException here because equals is called on it.
		if (topic.equals(DetailKey.TABLE))
			return propertyEntryMappingInfo.getMappingForTopic(topic);
		else if (topic.equals(DetailKey.ID))
			return propertyEntryMappingInfo.getMappingForTopic(topic);
		else if (topic.equals(DetailKey.KEY))
			return propertyEntryMappingInfo.getMappingForTopic(topic);
		else if (topic.equals(DetailKey.VALUE))
			return propertyEntryMappingInfo.getMappingForTopic(topic);
		else 
			return super.getMappingForTopic(topic);
	}
}
