package com.lanrerel.sql;

import com.lanrerel.db.DBClassStore;
import com.lanrerel.util.CascadingFilter;
import com.lanrerel.util.Filter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * A {@link Filter} for {@link MappingInfo} with additional filtering functionality. It is meant to filter before objects are generated.
 * This filter class use topics as keys for functionally equivalent columns to construct an SQL query string. 
 * Additionally an {@link Object}  array may be provided to order the results.<p>
 * SQL select queries can be constructed by passing all columns and values to filter for to the SQL filter object.  
 * 
 * @param <T> the entry type
 */
public class TopicMapFilter<T> implements CascadingFilter<T>, Serializable {
	private static final long serialVersionUID = -4474178179035960370L;
	/**
	 * Held by reference: getSQLFilterMap returns this same map, so changes through the getter or
	 * to the map passed in change this filter. Keys are topics, or plain column names given as
	 * Strings.
	 */
	private final Map<Object, Object> sqlFilterMap;
	private Object[] orderByColumns;
	private Filter<? super T> internalFilter;
	private boolean combineWithAndIfTrue = true;
	private boolean ignoreInvalidTopics = false;
	
	/**
	 * Creates a filter with an empty filter map.
	 * It uses the hashmapImplementation by default.
	 */
	public TopicMapFilter() {
		this(new HashMap<Object, Object>());
	}

	/**
	 * Creates a filter and uses the hashmapImplementation by default. It adds key to the sql filter map.
	 * @param key a column name
	 * @param value a value for a given column name
	 */
	public TopicMapFilter(Object key, Object value) {
		this();
		this.sqlFilterMap.put(key, value);
	}

	/**
	 * Creates a filter and uses the hashmapImplementation by default. It adds key and value to the sql filter map.
	 * @param key a column name
	 * @param value a value for a given column name
	 * @param orderByColumns order by column names
	 */
	public TopicMapFilter(Object key, Object value, Object... orderByColumns) {
		this(key, value);
		setOrder(orderByColumns);
	}

	/**
	 * Creates a filter using the given filter map.
	 * @param sqlFilterMap a map to filter for. Either {column1:value1, column2:value2,...} or column1:value1, column2:value2,........
	 * @param orderByColumns any queried columns to order
	 */	
	public TopicMapFilter(Map<Object, Object> sqlFilterMap, Object... orderByColumns) {
		// A null inner filter makes accept pass every object.
		this(sqlFilterMap, null, orderByColumns);
	}

	/**
	 * Creates a filter using the given filter map and inner filter.
	 * @param sqlFilterMap a map to filter for. Either {column1:value1, column2:value2,...} or column1:value1, column2:value2,........
	 * @param filter a TypeFilter or null. Only matching object are returned.
	 * @param orderByColumns any queried columns to order
	 */	
	public TopicMapFilter(Map<Object, Object> sqlFilterMap, Filter<? super T> filter, Object... orderByColumns) {
		this.sqlFilterMap = sqlFilterMap;
		// Stored as is. Constructors given no order columns keep an empty array, which
		// convertTopicFilter iterates as no ordering.
		this.orderByColumns = orderByColumns;
		this.internalFilter = filter;
	}
	
	/**
	 * Provides the direct access to the SQL query filter Map.
	 * @return a map with query filters (column=value)
	 */
	public Map<Object, Object> getSQLFilterMap() {
		return sqlFilterMap;
	}

	/**
	 * Provides the direct access to the filter.
	 * @return an internal filter or null. Only matching entries objects will be returned.
	 */
	@Override
	public Filter<? super T> getInnerFilter() {
		return internalFilter;
	}
	
	/**
	 * Sets the inner filter. Only matching objects will be returned.
	 * @param filter a filter or null
	 */
	@Override
	public synchronized void setInnerFilter(Filter<? super T> filter) {
		this.internalFilter = filter;
	}
	
	/**
	 * @return a {@link Object} array with the ascending ordered colums
	 */
	public Object[] getOrder() {
		return orderByColumns;
	}
	
	/** 
	 * Sets ordering columns in ascending order.
	 * @param columns a {@link Object} array with the ascending ordered colums
	 */
	public synchronized void setOrder(Object... columns) {
		this.orderByColumns = columns;
	}
	
	/**
	 * @return true if 'and' is used to combine filters. Otherwise 'or'
	 */
	public boolean isCombineWithAnd() {
		return combineWithAndIfTrue;
	}

	/** 
	 * Sets type filter compination. If true 'and' is used. Otherwise 'or'
	 * @param combine true for 'and' and false for 'or'
	 */
	public synchronized void setCombineWithAnd(boolean combine) {
		this.combineWithAndIfTrue = combine;
	}

	/**
	 * Only the inner filter decides here. The SQL filter map plays no part in accept.
	 */
	@Override
	public synchronized boolean accept(T object) {
		// A null inner filter accepts every object.
		if (this.internalFilter == null)
			return true;
		return this.internalFilter.accept(object);
	}

	/**
	 * Indicates if invalid topic names will be ignored.
	 * @return true if invalid topics are ignored
	 */
	public boolean isIgnoreInvalidTopics() {
		return ignoreInvalidTopics;
	}

	/**
	 * If set to true invalid topic names will be ignored. The topics are contained in the filter map
	 * @param ignoreInvalidTopics true to ignore wrong topics
	 */
	public synchronized void setIgnoreInvalidTopics(boolean ignoreInvalidTopics) {
		this.ignoreInvalidTopics = ignoreInvalidTopics;
	}

	/**
	 * Converts this topic filter into a {@link SQLMapFilter} by using the given store
	 * @param store the store for which the filter will be created
	 * @return a {@link SQLMapFilter} with the completed filter map
	 */
	public synchronized SQLMapFilter<T> convertTopicFilter(DBClassStore<?> store) {
		// The mapping is looked up for the store's entry class in the store's own database.
		return convertTopicFilter(store.getDatabase().queryStoreForInterface(store.getEntryClass(), MappingInfo.class));
	}
	
	/**
	 * Converts this topic filter into a {@link SQLMapFilter} by using the given mapping info object
	 * @param mapping a {@link MappingInfo}
	 * @return a {@link SQLMapFilter} with the completed filter map
	 */
	public synchronized SQLMapFilter<T> convertTopicFilter(MappingInfo mapping) {
		SQLMapFilter<T> filter = new SQLMapFilter<T>();

		// Combine mode and inner filter are copied as they are. The filter map and ordering are
		// rebuilt as columns. ignoreInvalidTopics is not passed on.
		filter.setCombineWithAnd(isCombineWithAnd());

		filter.setInnerFilter(getInnerFilter());

		// Resolution order per key: the mapped column first, then a String key taken as a literal
		// column name. Otherwise the call throws, unless ignoreInvalidTopics is set, in which case
		// the entry is dropped.
		for (Object topic : getSQLFilterMap().keySet()) {
			String column = mapping.getMappingForTopic(topic);
			if (column != null){
				filter.getSQLFilterMap().put(column, getSQLFilterMap().get(topic));
				continue;
			}
			
			if (topic instanceof String){
				filter.getSQLFilterMap().put((String) topic, getSQLFilterMap().get(topic));
				continue;
			}
			
			if (!ignoreInvalidTopics){
				throw new RuntimeException("topic not found: " + topic);
			}
		}
		
		// Order topics without a mapping are always dropped, whatever ignoreInvalidTopics says.
		// Unlike filter keys, String topics are not kept as literal column names here.
		ArrayList<String> order = new ArrayList<String>();
		for (Object o : getOrder()) {
			String column = mapping.getMappingForTopic(o);
			if (column != null) {
				order.add(column);
			}
		}
		filter.setOrder(order.toArray(new String[order.size()]));
		return filter;
	}

}
