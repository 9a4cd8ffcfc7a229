package com.lanrerel.db;

import java.util.Map;

/**
 * Interface for all entries that consist of a collection of 
 * properties.
 */
public interface PropertyEntry extends DBEntry {


  /**
   * Retrieves the database property with a given name.
   * @param name name of property
   * @return value of the property
   */
  public Object getProperty(String name);
  
  /**
   * Allows to change the value of a database property.
   * @param name name of property
   * @param value new value of the property; may be null for some types of properties
   * @throws IllegalArgumentException thrown when the new value is incompatible
   *         or illegal for the property
   * @return previous value of the property
   */
  public Object setProperty(String name, Object value) throws IllegalArgumentException;

  /**
   * Removes a database property.
   * @param name name of property
   * @return previous value of that property
   * @throws IllegalArgumentException thrown if removing that property is not allowed
   */
  public Object removeProperty(String name) throws IllegalArgumentException;
  
  /**
   * Returns all properties keyed by name, the same names that getProperty, setProperty and
   * removeProperty take. The interface does not say whether later changes show up in the map.
   */
  public Map<String, Object> getProperties();


}
