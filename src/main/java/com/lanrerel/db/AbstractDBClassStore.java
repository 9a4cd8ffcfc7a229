/*
 * Builds lookups, counts, deletion and stub listing for one entry class purely on top of fetch and
 * deleteEntry, which subclasses supply. Each method opens a filtered DBEnumeration from fetch,
 * walks it, and closes it, wrapping an IOException from close as DatabaseException. So every
 * lookup here is a scan through fetch rather than a keyed access.
 */
package com.lanrerel.db;

import com.lanrerel.util.Filter;

import java.io.IOException;

/**
 * This is a convenience class that implements the generic store methods on top of <code>fetch</code>.
 */
public abstract class AbstractDBClassStore<T extends DBEntry> implements DBClassStore<T> {

    private final Database<?> db;
    private final Class<T> type;

    public AbstractDBClassStore(Database<?> db, Class<T> type) {
        this.db = db;
        this.type = type;
    }

    @Override
    public Database<?> getDatabase() {
        return db;
    }

    @Override
    public Class<T> getEntryClass() {
        return type;
    }

    @Override
    public boolean containsID(Object id) throws DatabaseException {
        // Costs a full getEntry scan; true only if some fetched entry's ID equals id.
        return getEntry(id) != null;
    }

    @Override
    public int deleteEntries(Filter<? super T> filter) throws DatabaseException {
        // Deletes while the enumeration is still open, one deleteEntry per match, so three matches
        // return 3.
        DBEnumeration<T> e = fetch(filter);
        int count = 0;
        while (e.hasMoreElements()) {
            deleteEntry(e.nextElement().getID());
            count++;
        }
        // Runs only after all deletions, so a close failure is reported although the entries are
        // already gone.
        try {
            e.close();
        } catch (IOException ex) {
            throw new DatabaseException(ex);
        }
        return count;
    }

    @Override
    public T getEntry(Object id) throws DatabaseException {
        // accept calls equals on id, so id must not be null.
        Filter<T> filter = new Filter<T>() {

            @Override
            public boolean accept(T entry) {
                return id.equals(entry.getID());
            }
        };
        DBEnumeration<T> e = fetch(filter);
        T entry = null;
        // Only the first match is returned; with no match the result stays null.
        if (e.hasMoreElements()) {
            entry = e.nextElement();
        }
        try {
            e.close();
        } catch (IOException ex) {
            throw new DatabaseException(ex);
        }
        return entry;
    }

    @Override
    public DBEnumeration<Stub<T>> fetchStubs(Filter<? super Stub<?>> filter) throws DatabaseException {
        // Fetches every entry unfiltered because the filter applies to stubs, not entries; it is
        // applied to the converted stubs at the end.
        final DBEnumeration<T> e = fetch(null);
        AbstractDBEnumeration<Stub<T>> ee = new AbstractDBEnumeration<Stub<T>>() {

            @Override
            protected Stub<T> getNextElement() throws Exception {
                if (!e.hasMoreElements()) {
                    return null;
                }
                return Stub.asStub(e.nextElement());
            }

            @Override
            public void close() throws IOException {
                e.close();
            }

            @Override
            protected void finalize() throws Throwable {
                close();
            }
        };
        ee.setPropagateException(true);
        DBEnumeration<Stub<T>> value = ee;
        // Closing the returned enumeration closes ee and thus e; a null filter passes every stub
        // through.
        return AbstractDBEnumeration.<Stub<T>>filter(value, filter);
    }

    @Override
    public Stub<T> getStub(Object id) throws DatabaseException {
        // Stub.asStub receives null when no entry has that id.
        return Stub.asStub(getEntry(id));
    }

    @Override
    public int size(Filter<? super T> filter) throws DatabaseException {
        int count = 0;
        // Counts by consuming every matching element, so the cost equals fetching all matches.
        DBEnumeration<T> e = fetch(filter);
        while (e.hasMoreElements()) {
            e.nextElement();
            count++;
        }
        try {
            e.close();
        } catch (IOException ex) {
            throw new DatabaseException(ex);
        }
        return count;
    }
}
