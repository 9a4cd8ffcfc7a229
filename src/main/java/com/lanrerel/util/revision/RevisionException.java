package com.lanrerel.util.revision;

/**
 * This exception can be thrown if a revision failed
 */
public class RevisionException extends Exception {

  private static final long serialVersionUID = 5380333599279225110L;
  /**
   * The failed revision. In DefaultRevisable it was never applied.
   */
  private Revision revision;

  /**
   * Creates a new <code>RevisionException</code> with the specified values
   * 
   * @param revision the revision that caused this exception
   * @param cause the Throwable that caused this exception
   * @param message an optional error message (may be null)
   */
  public RevisionException(Revision revision, 
                           Throwable cause, 
                           String message) {
    // Message and cause are passed to Exception. Either may be null, and getMessage then returns
    // null.
    super(message, cause);
    this.revision = revision;
  }
  
  /**
   * Returns the revision that caused this exception
   * 
   * @return the revision that caused this exception
   */
  public Revision getRevision() {
    return this.revision;
  }
}
