/*
 * Wraps a revision as an event sourced by the revision's source object, ordering events by
 * revision time.
 */
package com.lanrerel.util.revision;

import java.util.EventObject;

public class RevisionEvent extends EventObject 
  implements Comparable<RevisionEvent> {  
  
  private static final long serialVersionUID = 1638886544164049661L;
  private final Revision revision;
  
  public RevisionEvent(Revision revision) {
    super(revision.getRevisionSource());
    this.revision = revision;
  }
  
  public Revision getRevision() {
    return this.revision;
  }
  
  @Override
  public int compareTo(RevisionEvent re) {
    // Long difference is reduced to its sign: times 500 and 200 give 1.
    long c = this.revision.getTime() - re.getRevision().getTime();
    if (c == 0) return 0;
    
    return (c > 0 ? 1 : -1);
  }
}
