/*
 * Holds one value as an SQLConstraint, set at construction and only read afterwards.
 */
package com.lanrerel.sql;

public class NotCondition implements SQLConstraint
{
  private static final long serialVersionUID = -3487113575480093911L;
  private Object value;

  public NotCondition(final Object value)
  {
    this.value = value;
  }

  public Object getValue()
  {
    return value;
  }    
}
