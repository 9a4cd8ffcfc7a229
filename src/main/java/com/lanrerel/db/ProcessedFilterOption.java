package com.lanrerel.db;

import com.lanrerel.util.Wrapped;

/**
 * A wrapper around a {@link DBClassStore} that signals whether
 * all filtered entities are fully processed <i>before</i>
 * applying the filter/restrictions or not.
 */
public interface ProcessedFilterOption<T extends DBEntry> extends Wrapped<DBClassStore<T>> {

  /**
   * Tells whether entities are processed before the filter is applied.
   */
  public boolean isProcessBeforeFiltering();
  
  /**
   * When true, the filter must be applied to all initially retrieved entries.
   */
  public void setProcessBeforeFiltering(boolean processBeforeFiltering);
  
}
