/*
 * Wires a DatabaseChangeMonitor, a DBStoreProfiler and a DatabaseTableModel to one SQLDatabase
 * with a single in-memory PropertyEntryImpl store. It then runs one aborted and one committed
 * change through the database. The listener's list collects every reported event, so its size
 * shows what each transaction produced.
 */
package com.lanrerel.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;

import com.lanrerel.sql.SQLDatabase;
import com.lanrerel.sql.TestDB;

import org.junit.Test;

/**
 * DatabaseChangeMonitor reports the updates of committed transactions only, DBStoreProfiler
 * records the store calls and DatabaseTableModel lists the stores with their sizes.
 */
public class ChangeMonitoringTest {

    @Test
    public void committedChangesAreReportedAndProfiled() throws Exception {
        SQLDatabase db = new SQLDatabase(TestDB.connect());
        db.putClassStore(PropertyEntryImpl.class, new CollectionClassStore<PropertyEntryImpl>(db, PropertyEntryImpl.class, false));

        final ArrayList<DBUpdateEvent> reported = new ArrayList<DBUpdateEvent>();
        DatabaseChangeMonitor monitor = new DatabaseChangeMonitor(db);
        monitor.addListener(new DatabaseChangeListener() {
            public void committedDatabaseChanges(Database<?> d, DBUpdateEvent... events) {
                reported.addAll(Arrays.asList(events));
            }
        });
        // Added before any store call, so its profile covers the calls below.
        DBStoreProfiler profiler = DBStoreProfiler.addNewProfiler(db);
        DatabaseTableModel model = new DatabaseTableModel(db);

        DBTransaction tx = db.getTransaction();
        tx.begin();
        db.getStore(PropertyEntryImpl.class).insert(new PropertyEntryImpl("dropped"));
        // The aborted insert must produce no events.
        tx.abort();
        assertTrue(reported.isEmpty());

        // Storing two entries reports two events, the first an INSERT whose parameter is entry a.
        db.store(new PropertyEntryImpl("a"), new PropertyEntryImpl("b"));
        assertEquals(2, reported.size());
        assertEquals(DBClassStore.DBMethod.INSERT, reported.get(0).getType());
        assertEquals("a", ((DBEntry) reported.get(0).getParameter()).getID());

        assertNotNull(profiler.getProfile(PropertyEntryImpl.class));

        // There is one row per registered store, with its class in column 0 and its size in column
        // 1. The size is 2 because the aborted entry was never kept.
        assertEquals(1, model.getRowCount());
        assertEquals(PropertyEntryImpl.class, model.getValueAt(0, 0));
        assertEquals(2, model.getValueAt(0, 1));
        db.close();
    }
}
