/*
 * Orders property entries by a list of property keys, comparing values of the first key and moving
 * to the next key only on a tie.
 */
package com.lanrerel.db;

import com.lanrerel.util.UniversalComparator;

import java.util.Comparator;

public class PropertyEntryComparator<T extends PropertyEntry> implements
    Comparator<T> {

  private String[] keys;
  private UniversalComparator comp = new UniversalComparator();
  
  /**
   * Creates a comparator for property values provided by a PropertyEntry object
   * @param keys property keys
   */
  public PropertyEntryComparator(String... keys) {
    this.keys = keys;
  }

  public UniversalComparator getUniversalComparator() {
    return comp;
  }
  
  public String[] getComparisonKeys() {
    return keys;
  }
  
  @Override
  public int compare(T entity1, T entity2) {
    for (String key : keys) {
      // Example: with keys "name" and "age", equal names fall through to age; if every key ties,
      // or there are no keys, the result is 0.
      int c = comp.compare(entity1.getProperty(key), entity2.getProperty(key));
      if (c != 0)
        return c;
    }
    return 0;
  }
  
}
