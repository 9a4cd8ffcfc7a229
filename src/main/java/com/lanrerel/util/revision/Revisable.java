package com.lanrerel.util.revision;

import com.lanrerel.util.Filter;

import java.io.IOException;
import java.util.Enumeration;

/**
 * This interface can be implemented in order to provide revisability for
 * any object.
 * 
 */
public interface Revisable {
  /**
   * Adds a revision listener that will be notified whenever a revision
   * occurred
   * 
   * @param listener a revision listener to add to this revisable
   */
  public void addListener(RevisionListener listener);

  /**
   * Removes a revision listener so that it will no longer be notified of
   * any further revisons
   *
   * @param listener the listener to remove
   */
  public void removeListener(RevisionListener listener);

  /**
   * Returns the status of this revisable
   *
   * @return the current status
   */
  public Status getStatus();

  /**
   * Revises this revisable
   * 
   * @param source source of this revison
   * @param changes the changes that occurred during this revison
   * @param newStatus the new status of this revisable
   * @param comment an optional comment to describe the changes
   *
   * @exception IOException if an i/o exception occurs
   * @exception RevisionException if the revison failed
   */
  public void revise(Object source,
		     Object changes,
		     Status newStatus,
		     String comment) throws RevisionException, IOException;
  
  /**
   * Returns the latest revision of this revisable
   * 
   * @return the latest revision or null if no revsison occurred since
   * the creation of this revisable
   */
  public Revision getLastRevision();
  
  /**
   * Returns the previous revisions of this revisable
   * 
   * @param filter a filter to filter only relevant revisions for this
   * revisable
   * 
   * @return all previous revisions for this revisable
   * 
   * @exception IOException if an i/o exception occurs
   * @exception UnsupportedOperationException if retrieving the history
   * is not supported by this revisable
   */
  public Enumeration<Revision> getRevisions(Filter<? super Revision> filter)
    throws IOException, UnsupportedOperationException;
}
