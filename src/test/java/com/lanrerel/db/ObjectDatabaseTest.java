/*
 * Tests how the store classes of the object database behave inside transactions. Each test opens a
 * SQLFactoryDatabase whose factory lambda opens a new test database connection. It then registers
 * or wraps stores and runs changes through DBUtils.runInTransaction or through an explicit begin
 * followed by commit or abort, closing the database in finally. The stores covered are a generic
 * SQL store over j22_note, CollectionClassStore, ReadOnlyCacheStore, EnumDBStore,
 * ArchiveDBClassStore and WrappedDBClassStore with an access filter, plus the transaction of a
 * FileDatabase.
 */
package com.lanrerel.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lanrerel.sql.RowItem;
import com.lanrerel.sql.SQLFactoryDatabase;
import com.lanrerel.sql.TestDB;
import com.lanrerel.util.Task;

import java.io.File;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

/**
 * One Database holding an SQL store (SQLFactoryDatabase over MariaDB, a new connection per
 * transaction) and an in-memory CollectionClassStore; both follow commit and abort, read through
 * DBSet and a read-only cache.
 */
public class ObjectDatabaseTest {

    @Test
    public void storesFollowCommitAndAbort() throws Exception {
        Connection setup = TestDB.connect();
        // The table is recreated empty over a separate connection, which is closed before the
        // database opens its own.
        TestDB.exec(setup, "drop table if exists j22_note", "create table j22_note (id int primary key, text varchar(80))");
        setup.close();

        final SQLFactoryDatabase db = new SQLFactoryDatabase(eo -> TestDB.connect(), false);
        try {
            // The generic store maps j22_note rows to RowItem, with id as the key.
            db.putClassStore(RowItem.class, db.generateGenericClassStore("j22_note", "id"));
            db.putClassStore(PropertyEntryImpl.class, new CollectionClassStore<PropertyEntryImpl>(db, PropertyEntryImpl.class, true));
            // An empty table gives null, not an exception.
            assertNull(db.getRandomStub(RowItem.class)); // an empty table has none

            // This transaction commits, leaving row 1 and entry a in the two stores.
            DBUtils.runInTransaction(new Task<DatabaseException>() {
                public void runTask() throws DatabaseException {
                    db.getStore(RowItem.class).insert(note(1, "kept"));
                    db.getStore(PropertyEntryImpl.class).insert(new PropertyEntryImpl("a", Collections.singletonMap("text", "kept")));
                }
            }, db.getTransaction(), true);
            try {
                DBUtils.runInTransaction(new Task<DatabaseException>() {
                    public void runTask() throws DatabaseException {
                        db.getStore(RowItem.class).insert(note(2, "lost"));
                        db.getStore(PropertyEntryImpl.class).insert(new PropertyEntryImpl("b"));
                        // The exception ends the transaction without a commit and is passed on to
                        // the caller, so neither row 2 nor entry b remains.
                        throw new DatabaseException("stop");
                    }
                }, db.getTransaction(), true);
                fail();
            } catch (DatabaseException expected) {
                assertEquals("stop", expected.getMessage());
            }

            // The reads run in an explicit transaction, which the finally block commits.
            db.getTransaction().begin();
            try {
                assertEquals(1, db.count(RowItem.class, null));
                assertEquals("kept", db.getEntry(RowItem.class, 1).getProperty("text"));
                // Row 2 was rolled back with the failed transaction.
                assertFalse(db.getStore(RowItem.class).containsID(2));
                // The in-memory store also dropped entry b, leaving one entry.
                assertEquals(1, new DBSet<PropertyEntryImpl>(db.getStore(PropertyEntryImpl.class)).size());
                // A filter that admits nothing gives null.
                assertNull(DBUtils.getRandomEntry(db.getStore(PropertyEntryImpl.class), p -> false));
                final int[] closed = {0};
                // The listener counts fetch calls named close, so the contains check below shows
                // that its fetch was closed exactly once.
                db.addStoreListener(new DBStoreListener.Adapter() {
                    @Override public void fetchCall(DBClassStore<?> store, DBEnumeration<?> e, String method, long timeTaken) {
                        if ("close".equals(method))
                            closed[0]++;
                    }
                });
                assertTrue(new DBSet<PropertyEntryImpl>(db.getStore(PropertyEntryImpl.class)).contains(db.getEntry(PropertyEntryImpl.class, "a")));
                assertEquals("the fetch behind contains was not closed", 1, closed[0]);
                assertEquals("kept", db.getEntry(PropertyEntryImpl.class, "a").getProperty("text"));

                // The cache reads through the SQL store and refuses writes.
                ReadOnlyCacheStore<RowItem> cache = new ReadOnlyCacheStore<RowItem>(db.getStore(RowItem.class));
                assertTrue(cache.containsID(1));
                // A size filter that matches no row gives 0.
                assertEquals(0, cache.size(r -> !"kept".equals(r.getProperty("text"))));
                try {
                    cache.insert(note(3, "refused"));
                    fail();
                } catch (DBAccessDeniedWarning expected) {
                }
            } finally {
                db.getTransaction().commit();
            }
        } finally {
            db.close();
        }
    }

    /**
     * An enum whose constants are entries, each with its lower-case name as its id.
     */
    public enum Level implements DBEntry {
        LOW, MIDDLE, HIGH;

        public Object getID() {
            return name().toLowerCase();
        }
    }

    /**
     * An enum read as a store; an archive store moves an old entry aside in a transaction and
     * finds it again only while the archive is enabled.
     */
    @Test
    public void enumAndArchiveStores() throws Exception {
        final SQLFactoryDatabase db = new SQLFactoryDatabase(eo -> TestDB.connect(), false);
        try {
            EnumDBStore<Level> levels = new EnumDBStore<Level>(db, Level.class);
            // EnumDBStore looks constants up by that id: high gives HIGH, and an unknown id is not
            // contained.
            assertEquals(Level.HIGH, levels.getEntry("high"));
            assertFalse(levels.containsID("none"));
            // Excluding LOW leaves two of the three constants.
            assertEquals(2, levels.size(l -> l != Level.LOW));

            // Two in-memory stores back the archive store, and reads skip archived entries until
            // setArchiveEnabled(true) below.
            final ArchiveDBClassStore<PropertyEntryImpl> notes = new ArchiveDBClassStore<PropertyEntryImpl>(
                    new CollectionClassStore<PropertyEntryImpl>(db, PropertyEntryImpl.class, true),
                    new CollectionClassStore<PropertyEntryImpl>(db, PropertyEntryImpl.class, true), false);
            DBUtils.runInTransaction(() -> {
                notes.insert(new PropertyEntryImpl("old", Collections.singletonMap("year", 2019)));
                notes.insert(new PropertyEntryImpl("new", Collections.singletonMap("year", 2026)));
                return null;
            }, db.getTransaction(), true);
            // moveToArchive returns how many entries it moved; only the entry with a year before
            // 2020 matches, so 1.
            assertEquals(Integer.valueOf(1), DBUtils.runInTransaction(() -> {
                return notes.moveToArchive(e -> e.getNumber("year").intValue() < 2020);
            }, db.getTransaction(), true));

            db.getTransaction().begin();
            try {
                // With the archive off, the moved entry is not found and only one entry is
                // counted.
                assertNull(notes.getEntry("old"));
                assertEquals(1, notes.size(null));
                notes.setArchiveEnabled(true);
                // Once the archive is enabled, reads also reach it: the old entry is found and the
                // count is 2.
                assertEquals(2019, notes.getEntry("old").getProperty("year"));
                assertEquals(2, notes.size(null));
            } finally {
                db.getTransaction().commit();
            }
        } finally {
            db.close();
        }
    }

    /**
     * Pending changes of a CollectionClassStore: an entry updated so that it no longer matches is
     * kept, each deletion counts once, and fetch walks past many deleted entries.
     */
    @Test
    public void collectionStoreDeletesPendingChanges() throws Exception {
        final SQLFactoryDatabase db = new SQLFactoryDatabase(eo -> TestDB.connect(), false);
        try {
            ArrayList<PropertyEntryImpl> old = new ArrayList<PropertyEntryImpl>();
            // With 50000 stored entries, the fetch below has to skip a long run of deleted ones.
            for (int i = 0; i < 50000; i++)
                old.add(new PropertyEntryImpl(i, Collections.singletonMap("year", 2019)));
            CollectionClassStore<PropertyEntryImpl> store = new CollectionClassStore<PropertyEntryImpl>(db, PropertyEntryImpl.class, false, old);
            db.getTransaction().begin();
            try {
                // The pending update moves entry 0 out of the filter's range before the delete.
                store.update(new PropertyEntryImpl(0, Collections.singletonMap("year", 2026)));
                // Every entry but the updated one matches, so 49999 are deleted, each counted
                // once.
                assertEquals(49999, store.deleteEntries(e -> e.getNumber("year").intValue() < 2020));
                DBEnumeration<PropertyEntryImpl> e = store.fetch(null);
                // The fetch yields only the updated entry, with its new value.
                assertEquals(2026, e.nextElement().getProperty("year"));
                assertFalse(e.hasMoreElements());
                e.close();
                // A null filter deletes the one remaining entry and counts 1.
                assertEquals(1, store.deleteEntries(null));
            } finally {
                // The abort discards all the pending changes.
                db.getTransaction().abort();
            }
        } finally {
            db.close();
        }
    }

    /**
     * A wrapped store with an access filter deletes only the entries the filter admits.
     */
    @Test
    public void accessFilterLimitsDeleteEntries() throws Exception {
        final SQLFactoryDatabase db = new SQLFactoryDatabase(eo -> TestDB.connect(), false);
        try {
            CollectionClassStore<PropertyEntryImpl> inner = new CollectionClassStore<PropertyEntryImpl>(db, PropertyEntryImpl.class, false,
                    Arrays.asList(new PropertyEntryImpl("open"), new PropertyEntryImpl("locked")));
            // The wrapper applies the access filter, while the inner store still holds both
            // entries.
            WrappedDBClassStore<PropertyEntryImpl> store = new WrappedDBClassStore<PropertyEntryImpl>(inner);
            store.setAccessFilter(e -> !"locked".equals(e.getID()));
            db.getTransaction().begin();
            try {
                // A null filter deletes only what the access filter admits, 1 entry, so the locked
                // one stays in the inner store.
                assertEquals(1, store.deleteEntries(null));
                assertEquals(1, inner.size(null));
            } finally {
                db.getTransaction().abort();
            }
        } finally {
            db.close();
        }
    }

    /**
     * A file database begins again after a commit, and a commit vetoed by a listener fails.
     */
    @Test
    public void fileTransactionBeginsAgainAndReportsVeto() throws Exception {
        // A temporary lock file, removed on exit, backs the FileDatabase.
        File lockFile = File.createTempFile("j22", ".lock");
        lockFile.deleteOnExit();
        DBTransaction tx = new FileDatabase(lockFile).getTransaction();
        tx.begin();
        tx.commit();
        // A transaction can begin again after a commit.
        tx.begin();
        tx.addTransactionListener(new TransactionListener.Adapter() {
            public void finishTransaction(DBTransaction transaction) throws DatabaseException {
                // The listener's exception vetoes the commit when the transaction finishes.
                throw new DatabaseException("veto");
            }
        });
        try {
            tx.commit();
            fail();
        } catch (DatabaseException expected) {
            assertEquals("veto", expected.getMessage());
        }
        // Even the failed commit leaves the transaction inactive.
        assertFalse(tx.isActive());
    }

    /**
     * Builds a j22_note RowItem with id as its key column and the text as its only property.
     */
    private static RowItem note(int id, String text) {
        return new RowItem("j22_note", "id", id, Collections.singletonMap("text", text), "text");
    }
}
