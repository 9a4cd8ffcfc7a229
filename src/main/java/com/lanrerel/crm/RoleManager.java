package com.lanrerel.crm;

import com.lanrerel.db.DBReference;
import com.lanrerel.db.DatabaseException;
import com.lanrerel.db.TransactionRequired;

import java.util.Collection;

/**
 * Roles are looked up by base reference. isAllowMultipleRoles tells whether one base may carry
 * several roles.
 */
public interface RoleManager<R extends Role<?>> extends TransactionRequired {
  public boolean hasRoles(DBReference base) throws DatabaseException;

  public Collection<R> getRoles(final DBReference base)
      throws DatabaseException;

  /**
   * Returns the role associated with this reference.
   */
  public R getRole(final DBReference base) throws DatabaseException;

  /**
   * Returns whether multiple roles may be associated with one base.
   */
  public boolean isAllowMultipleRoles();
}
