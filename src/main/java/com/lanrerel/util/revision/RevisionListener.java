package com.lanrerel.util.revision;

import java.util.EventListener;

/**
 * This listener is notified whenever a revision occurred
 */
public interface RevisionListener extends EventListener {
  /**
   * This method is called whenever a revision occurred
   *
   * @param event the event of the revision that occurred
   */
  public void revised(RevisionEvent event);
}
