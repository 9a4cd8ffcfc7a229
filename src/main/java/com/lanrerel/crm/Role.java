package com.lanrerel.crm;

import com.lanrerel.db.DBEntry;

/**
 * A role that is associated with a base entry.
 */
public interface Role<T extends DBEntry> extends DBEntry {
  /**
   * Returns the base to which this object belongs, like a contact, user, etc.
   */
  public T getRoleBase();

  /**
   * Defines the base for this role. This operation may throw an
   * UnsupportedOperationException if setting the base is not allowed.
   */
  public void setRoleBase(final T base) throws IllegalArgumentException,
      UnsupportedOperationException;
}
