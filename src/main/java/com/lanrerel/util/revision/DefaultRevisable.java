package com.lanrerel.util.revision;

import com.lanrerel.util.AbstractIterator;
import com.lanrerel.util.Filter;
import com.lanrerel.util.Misc;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;

/**
 * Default implementation of <code>Revisable</code>
 *
 */
public class DefaultRevisable implements Revisable {

    /**
     * The current status, replaced only by an accepted revision in revise.
     */
    protected volatile Status status;
    protected Revision last;
    protected final ArrayList<RevisionVeto> vetos =
            new ArrayList<RevisionVeto>();
    protected final ArrayList<RevisionListener> listeners =
            new ArrayList<RevisionListener>();
    protected final ArrayList<Revision> history = new ArrayList<Revision>();

    /**
     * Creates a new <code>DefaultRevisable</code> with the specified
     * initial status
     *
     * @param status the initial status
     */
    public DefaultRevisable(Status status) {
        this.status = status;
    }

    public synchronized void addListener(RevisionListener listener) {
        this.listeners.add(listener);
    }

    public synchronized void removeListener(RevisionListener listener) {
        this.listeners.remove(listener);
    }

    /**
     * Returns all currently registered revision listeners
     *
     * @return all currently registered revision listeners
     */
    public synchronized RevisionListener[] getRevisionListeners() {
        return this.listeners.toArray(new RevisionListener[this.listeners.size()]);
    }

    /**
     * Returns the current status of this <code>Revisable</code>
     *
     * @return the current status
     */
    @Override
    public Status getStatus() {
        return status;
    }

    /**
     * Adds a new revision veto
     *
     * @param veto the new revision veto
     */
    public synchronized void addRevisionVeto(RevisionVeto veto) {
        this.vetos.add(veto);
    }

    /**
     * Removes the specified revision veto if it is registered with this
     * <code>DefaultRevisable</code> object
     *
     * @param veto the revision veto to remove
     *
     * @return true of the specified veto was removed or false if the
     * veto was not already registered
     */
    public synchronized boolean removeRevisionVeto(RevisionVeto veto) {
        return this.vetos.remove(veto);
    }

    /**
     * Returns all currently register revision vetos
     *
     * @return all currently registered revision vetos
     */
    public synchronized RevisionVeto[] getRevisionVetos() {
        return this.vetos.toArray(new RevisionVeto[this.vetos.size()]);
    }

    /**
     * Checks the validity of the specified revision according to all
     * registered revision vetos
     *
     * @param revision the revision to check
     *
     * @exception IOException if an i/o Exception occurs
     * @exception RevisionException if the specified revision is not
     * valid
     * @exception IllegalArgumentException if theh specified revision
     * is invalid for any different reason
     */
    protected synchronized void checkRevision(Revision revision)
            throws IOException, RevisionException {

        // The revision must refer to this object as its revisable. revise always builds it that
        // way, so this matters for other callers of checkRevision.
        if (!Misc.same(revision.getRevisable(), this)) {
            throw new IllegalArgumentException("revision has an "
                    + "unknown source: "
                    + revision.getRevisable());
        }

        // Time must not run backwards. A revision older than the last accepted one is rejected,
        // but an equal time passes.
        if (this.last != null && revision.getTime() < this.last.getTime()) {
            throw new IllegalArgumentException("revision is not the latest");
        }

        // Vetos run in registration order. The first one that throws ends the check, and no later
        // veto is asked.
        for (RevisionVeto v : this.vetos) {
            v.checkRevision(revision);
        }
    }

    @Override
    public synchronized void revise(Object source, Object changes, Status status,
            String comment) throws RevisionException, IOException {

        // The revision is stamped with the current time here, so the time check compares the clock
        // against the last accepted revision.
        DefaultRevision revision = new DefaultRevision(source,
                this,
                changes,
                status,
                comment);

        try {
            // test revision
            try {
                // Only RevisionException and IOException pass through unchanged. Any other
                // exception from the checks, including the IllegalArgumentException, is wrapped in
                // a RevisionException.
                checkRevision(revision);
            } catch (RevisionException ex) {
                throw ex;
            } catch (IOException ex) {
                throw ex;
            } catch (Exception ex) {
                throw new RevisionException(revision, ex, ex.getMessage());
            }

            // Nothing below runs unless every check passed, so a rejected revision leaves status,
            // last and history untouched.
            RevisionEvent revisionEvent = new RevisionEvent(revision);

            // update status
            this.status = status;

            this.last = revision;

            // add to history
            this.history.add(revision);

            // notify listeners
            for (RevisionListener listener :
                    this.listeners.toArray(new RevisionListener[this.listeners.size()])) {
                // Listeners are called on a snapshot array, so one may add or remove listeners
                // during the callback. An exception from one listener is printed and neither stops
                // the others nor undoes the revision.
                try {
                    listener.revised(revisionEvent);
                } catch (Exception whatever) {
                    whatever.printStackTrace();
                }
            }
        } catch (UnsupportedOperationException ex) {
            // Only an UnsupportedOperationException thrown after the checks reaches here, because
            // those from the checks are already wrapped above.
            throw new RevisionException(revision, ex, ex.getMessage());
        }
    }

    /**
     * Clears the revision history
     */
    public synchronized void clearHistory() {
        this.history.clear();
    }

    @Override
    public synchronized Revision getLastRevision() {
        return this.last;
    }

    /**
     * Initializes the revision history with the specified revisions,
     * sorted by time
     *
     * @param list a list of revisions
     */
    public synchronized void initHistory(Collection<? extends Revision> list)
            throws IllegalArgumentException {
        // Replaces any previous history but leaves last unchanged, so the time check still
        // compares against the last revision made through revise.
        clearHistory();
        this.history.addAll(list);

        // Orders by ascending time. Revisions with equal times keep their given order because
        // Collections.sort is stable.
        Comparator<Revision> c = new Comparator<Revision>() {

            public int compare(Revision r1, Revision r2) {
                long l = r1.getTime() - r2.getTime();
                if (l == 0) {
                    return 0;
                }
                return (l > 0 ? 1 : -1);
            }
        };

        Collections.sort(this.history, c);
    }

    @Override
    public synchronized Enumeration<Revision> getRevisions(
            Filter<? super Revision> filter) throws UnsupportedOperationException {
        return AbstractIterator.filter(AbstractIterator.enumerate(
                new ArrayList<Revision>(this.history).iterator()), filter);
    }
}
