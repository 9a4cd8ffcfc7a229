package com.lanrerel.util.revision;

import com.lanrerel.calendar.Timed;

/**
 * This interface represents a single revision
 */
public interface Revision extends Timed {
  /**
   * Returns the source of this revision information
   * 
   * @return the source of this revision (this is the object that modifies
   * this revisable)
   */
  public Object getRevisionSource();
  
  /**
   * Returns the object being revised
   * 
   * @return the object that is being revised by this revision
   */
  public Revisable getRevisable();
  
  /**
   * Returns the changes caused by this revision
   * 
   * @return an object representing the changes
   */
  public Object getRevisionChanges();
  
  /**
   * Returns this revision's status
   * 
   * @return this revision's status
   */
  public Status getRevisionStatus();
  
  /**
   * Returns the reason of this revition or <code>null</code> if no
   * reason was specified
   *
   * @return a string representation of the reason of this revision
   */
  public String getRevisionComment();
}
