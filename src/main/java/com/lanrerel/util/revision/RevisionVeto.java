package com.lanrerel.util.revision;

import java.io.IOException;

/**
 * This interface is called before a revision is applied to a revisable.
 *
 */
public interface RevisionVeto {

  /**
   * This method is called before a revision is applied to a revisable in 
   * order to check it's validity
   *
   * @param revision the revision to check
   *
   * @exception IOException if an i/o ecxeption occurs
   * @exception RevisionException if the specified revision is not valid
   */
  public void checkRevision(Revision revision)
          throws IOException, RevisionException;
}
