/*
 * Runs number generation, id generation and locking against the test database. SQLNumberGenerator
 * counts per name and prefix in the table that zaehler.sql sets up. A SessionIdGenerator subclass
 * takes its session prefix from a reference row in j27_session, and that generator supplies the
 * ids of the LockEntry rows LockManager writes, which EntryAnalyzer then counts. The tables are
 * dropped and recreated first, so the counts start from the same state on each run.
 */
package com.lanrerel.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lanrerel.math.DataPoint;
import com.lanrerel.math.TimeDataGrid;
import com.lanrerel.sql.SQLDatabase;
import com.lanrerel.sql.SQLNumberGenerator;
import com.lanrerel.sql.TestDB;

import java.sql.Connection;

import org.junit.Test;

/**
 * Document numbers from SQLNumberGenerator on its shipped zaehler table, session ids from
 * SessionIdGenerator's reference row, and LockManager locks stored under those ids, counted per user
 * by EntryAnalyzer.
 */
public class GeneratorsAndLocksTest {

    @Test
    public void numbersSessionIdsAndLocks() throws Exception {
        Connection con = TestDB.connect();
        // The session table starts empty on each run, so the first prefix is 0.
        TestDB.exec(con, "drop table if exists zaehler", "drop table if exists j27_session",
                "create table j27_session (name varchar(20) primary key, value varchar(20))");
        TestDB.script(con, "/com/lanrerel/sql/zaehler.sql");

        SQLNumberGenerator numbers = new SQLNumberGenerator(con);
        // Each call for the same name and prefix raises its counter: the first gives the prefix, a
        // slash and 1, and the next gives 2.
        assertEquals("2026/1", numbers.generateNewNumberFor("invoice", "2026"));
        assertEquals("2026/2", numbers.generateNewNumberFor("invoice", "2026"));
        // With an empty prefix the number stands alone, and each name keeps its own counter.
        assertEquals("1", numbers.generateNewNumberFor("offer", ""));
        assertEquals(2, numbers.getCount("invoice", "2026"));
        // deleteCount returns 1, and the count reads 0 afterwards.
        assertEquals(1, numbers.deleteCount("invoice", "2026"));
        assertEquals(0, numbers.getCount("invoice", "2026"));

        SQLDatabase db = new SQLDatabase(TestDB.connect());
        final Connection dbcon = db.getDatabaseService();
        // generateSessionPrefix is overridden to use the app row of j27_session, joining prefix
        // and counter with a hyphen.
        SessionIdGenerator ids = new SessionIdGenerator(db) {
            protected String generateSessionPrefix() throws DatabaseException {
                return generateSQLSessionPrefix(dbcon, "j27_session", "name", "app", "value", "-");
            }
        };
        ids.initNewSession();
        // Each session gets the next prefix, 0 then 1, and the ids within a session count up from
        // 0 after the hyphen.
        assertEquals("0-0", ids.generateNewID());
        ids.initNewSession();
        assertEquals("1-0", ids.generateNewID());
        assertEquals("1-1", ids.generateNewID());

        CollectionClassStore<LockEntry> lockStore = new CollectionClassStore<LockEntry>(db, LockEntry.class, false);
        // The lock store takes its ids from the session generator.
        lockStore.setIdFactory(ids);
        db.putClassStore(LockEntry.class, lockStore);
        // Automated transactions let the lock calls below run without an explicit begin and
        // commit.
        db.setAutomatedTransactions(true);
        LockManager locks = new LockManager(db.getStore(LockEntry.class));
        DBReference doc = new DefaultDBReference("doc7", PropertyEntryImpl.class, "Document 7");
        // lock returns the token that unlock needs.
        String token = locks.lock(doc, "anna", "desk", "editing");
        assertTrue(locks.isLocked(doc));
        try {
            // A second user cannot lock a document that is already locked.
            locks.lock(doc, "bert", "desk", "editing");
            fail();
        } catch (NotApplicableDataWarning expected) {
        }
        try {
            // A token other than the one lock returned is refused.
            locks.unlock(doc, "wrong");
            fail();
        } catch (NotApplicableDataWarning expected) {
        }
        // EntryAnalyzer counts the stored locks per user, and applies its filter on reading the store
        locks.lock(new DefaultDBReference("doc8", PropertyEntryImpl.class, "Document 8"), "anna", "desk", "editing");
        // That leaves three locks: two by the first user and one by the second.
        locks.lock(new DefaultDBReference("doc9", PropertyEntryImpl.class, "Document 9"), "bert", "desk", "editing");
        EntryAnalyzer<LockEntry> analyzer = new EntryAnalyzer<LockEntry>(db.getStore(LockEntry.class));
        // Grouping calls getWho on each entry, so the grid has one sum per user.
        analyzer.setGroupingMethod("getWho");
        TimeDataGrid<LockEntry> grid = analyzer.createLoadedTimeDataGrid();
        assertEquals(2, grid.getSum("anna").getValue(DataPoint.ValueType.COUNT).intValue());
        assertEquals(3, grid.getTotalSum().getValue(DataPoint.ValueType.COUNT).intValue());
        // The filter drops the first user's two locks on the next load, leaving 1.
        analyzer.setFilter(l -> !"anna".equals(l.getWho()));
        assertEquals(1, analyzer.createLoadedTimeDataGrid().getTotalSum().getValue(DataPoint.ValueType.COUNT).intValue());
        // The right token releases the lock, and unlock reports true.
        assertTrue(locks.unlock(doc, token));
        assertFalse(locks.isLocked(doc));
        // Both the database and the script connection are closed.
        db.close();
        con.close();
    }
}
