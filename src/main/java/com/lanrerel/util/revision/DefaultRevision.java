package com.lanrerel.util.revision;

/**
 * Default implementation of <code>Revision</code>
 *
 */
public class DefaultRevision
  implements Revision {

  private final Object source;
  private final Revisable revisable;
  private final Object changes;
  private final String comment;
  private final Status status;
  /**
   * Milliseconds, taken from System.currentTimeMillis unless given. DefaultRevisable rejects a
   * revision older than its last one by this value.
   */
  private final long time;

  /**
   * Creates a new revision with the specified values
   *
   * @param source the source of this revision (which by modifying
   * this revision has caused this revision to be created)
   * @param revisable the object being revised
   * @param changes the changes that occurred during this revison
   * @param status the new status of the revised object, that is the new
   * state the revised object has switched into
   * @param comment an optional comment describing the changes
   */
  public DefaultRevision(Object source,
                         Revisable revisable,
                         Object changes,
                         Status status,
                         String comment) {
    // Stamps the revision with the current wall-clock time.
    this(source,
         revisable,
         changes,
         status,
         System.currentTimeMillis(),
         comment);
  }

  /**
   * Creates a new revision with the specified values
   *
   * @param source the source of this revision (which by modifying
   * this revision has caused this revision to be created)
   * @param revisable the object being revised
   * @param changes the changes that occurred during this revison
   * @param status the new status of the revised object, that is the new
   * state the revised object has switched into
   * @param time the time when this revision was created
   * @param comment an optional comment describing the changes
   */
  public DefaultRevision(Object source,
                         Revisable revisable,
                         Object changes,
                         Status status,
                         long time,
                         String comment) {
    // All values are stored as given. None is checked for null.
    this.source = source;
    this.revisable = revisable;
    this.changes = changes;
    this.comment = comment;
    this.status = status;
    this.time = time;
  }

  @Override
  public final Object getRevisionSource() {
    return this.source;
  }

  @Override
  public Revisable getRevisable() {
    return this.revisable;
  }

  @Override
  public Object getRevisionChanges() {
    return this.changes;
  }

  @Override
  public String getRevisionComment() {
    return this.comment;
  }

  @Override
  public Status getRevisionStatus() {
    return this.status;
  }

  /**
   * Final, so a subclass cannot change the time that DefaultRevisable and RevisionEvent order by.
   */
  @Override
  public final long getTime() {
    return this.time;
  }
}
