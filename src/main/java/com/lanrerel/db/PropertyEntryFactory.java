package com.lanrerel.db;

import java.util.Map;

/**
 * Generates objects of the same type from a given map of type 
 * Map&lt;String, Object&gt;.
 */
public interface PropertyEntryFactory<T extends PropertyEntry> {

  /**
   * The id identifies the new entry, and the map supplies its property values.
   */
  public T generatePropertyEntry(Object id, Map<String, Object> properties);
}
