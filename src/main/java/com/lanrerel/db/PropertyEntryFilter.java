/*
 * Tests each restriction from its key-to-value map in turn and rejects the entry at the first one
 * that fails. Only when all restrictions pass is the optional inner filter asked, so it sees only
 * entries that already meet every restriction. The map given to the constructor, and the one
 * returned by getRestrictions, is the live one, so changing it alters later results. The filter
 * string is only stored and returned here.
 */
package com.lanrerel.db;

import com.lanrerel.sql.NotCondition;
import com.lanrerel.sql.SQLConstraint;
import com.lanrerel.util.CascadingFilter;
import com.lanrerel.util.Filter;
import com.lanrerel.util.Misc;
import com.lanrerel.util.Range;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * A generic entity filter that relies exclusively on the available
 * properties of a {@link PropertyEntry}. Supported restrictions are
 * null/not-null checks, membership in an array, {@link Range} checks
 * and equality; each may be negated by a {@link NotCondition}.
 */
public class PropertyEntryFilter<T extends PropertyEntry> implements Serializable, CascadingFilter<T> {

  private static final long serialVersionUID = 1305586195189283225L;

  private Map<String, Object> restrictions;
  private String filterString;
  private Filter<? super T> innerFilter;
  
  public PropertyEntryFilter() {
    this(new HashMap<String, Object>());
  }

  /**
   * Example: passing SQLConstraint.NOT_NULL as the value accepts only entries whose property under
   * that key is non-null.
   */
  public PropertyEntryFilter(String key, Object value) {
    this.restrictions = new HashMap<String, Object>(1);
    this.restrictions.put(key, value);
  }

  public PropertyEntryFilter(Map<String, Object> restrictions) {
    this.restrictions = restrictions;
  }
  
  public String getFilterString() {
    return filterString;
  }

  public void setFilterString(String filterString) {
    this.filterString = filterString;
  }

  public Map<String, Object> getRestrictions() {
    return restrictions;
  }

  @Override
  public synchronized boolean accept(T entry) throws ClassCastException {
    for (String key : restrictions.keySet()) {
      boolean nflag = false;
      Object value = restrictions.get(key);
      
      // test for NOT selections
      if (value instanceof NotCondition) {
        nflag = true;
        value = ((NotCondition)value).getValue();
      }

      // The two null constants are checked before the array, range and equality cases, so they are
      // never compared as plain values.
      if (value.equals(SQLConstraint.NOT_NULL)) {
        if (nflag) {
          if (entry.getProperty(key) != null)
            return false;
        } else {
          if (entry.getProperty(key) == null)
            return false;
        }
      } else if (value.equals(SQLConstraint.IS_NULL)) {
        if (nflag) {
          if (entry.getProperty(key) == null)
            return false;
        } else {
          if (entry.getProperty(key) != null)
            return false;
        }
      } else if (value instanceof Object[]) {
        if (nflag) {
          if (Misc.isObjectIn(entry.getProperty(key), (Object[])value))
            return false;
        } else {
          if (!Misc.isObjectIn(entry.getProperty(key), (Object[])value))
            return false;
        }
      } else if (value instanceof Range<?>) {
        if (nflag) {
          if (((Range<?>) value).isInRangeUnchecked(entry.getProperty(key)))
            return false;
        } else {
          if (!((Range<?>) value).isInRangeUnchecked(entry.getProperty(key)))
            return false;
        }
      } else {
        // Any other value is matched with Misc.same against the property value; with the flag set,
        // a match rejects the entry.
        if (nflag) {
          if (Misc.same(value, entry.getProperty(key)))
            return false;
        } else {
          if (!Misc.same(value, entry.getProperty(key)))
            return false;
        }
      }
    }
    // Reached only when no restriction rejected the entry; with no inner filter that means
    // acceptance, so an empty map accepts every entry.
    if (innerFilter == null)
      return true;
    else
      return innerFilter.accept(entry);
  }

  @Override
  public Filter<? super T> getInnerFilter() {
    return innerFilter;
  }

  @Override
  public synchronized void setInnerFilter(Filter<? super T> filter) {
    this.innerFilter = filter;
  }
}
