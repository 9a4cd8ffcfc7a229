/*
 * Exercises the SQL layer against MariaDB. A mapping info is written to XML, read back and
 * compared. A generic row store over j29_person is filled, queried and edited inside transactions.
 * Each query uses a different condition value that ConnectionHelper turns into SQL, and the
 * results are traced against four known rows. A user is then stored through UserImplStore and logs
 * in with its password. A last test selects rows that share a pair of column values through a
 * duplicate constraint.
 */
package com.lanrerel.sql;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lanrerel.db.DBClassStore;
import com.lanrerel.db.DBTransaction;
import com.lanrerel.db.UserImpl;
import com.lanrerel.util.Range;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Types;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;

/**
 * A generic row store of an SQLDatabase over MariaDB, filtered with the condition values
 * ConnectionHelper renders, inside committed and aborted transactions; a user stored in a
 * UserImplStore logs in with its password; a mapping info keeps its columns in XML.
 */
public class SQLDatabaseTest {

    @Test
    public void mappingInfoKeepsItsColumnsInXML() throws Exception {
        // Sets each kind of column detail, so that the XML round trip below has names, types,
        // sizes, topics and a foreign key to preserve.
        DefaultMappingInfo mi = new DefaultMappingInfo("j29_person", "id", "name");
        mi.setColumnNames(new String[] { "id", "name" });
        mi.setDisplayNameForColumn("name", "Name");
        mi.setSQLTypeForColumn("name", Types.VARCHAR);
        mi.setColumnSize("name", 40);
        mi.setColumnsForTopic("label", "id", "name");
        mi.setForeignKey("id", UserImpl.class);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        mi.exportXML(out);
        DefaultMappingInfo read = new DefaultMappingInfo();
        read.importXML(new ByteArrayInputStream(out.toByteArray()));
        // Equal detailed strings show that the imported copy matches the original in every detail
        // that toDetailedString prints.
        assertEquals(mi.toDetailedString(), read.toDetailedString());
        assertArrayEquals(new String[] { "id", "name" }, read.getColumnsForTopic("label"));
        assertEquals(mi.getForeignKeys(), read.getForeignKeys());
    }

    @Test
    public void rowStoreInTransactions() throws Exception {
        // Schema setup runs on its own connection, which is closed before SQLDatabase opens
        // another.
        Connection setup = TestDB.connect();
        TestDB.exec(setup, "drop table if exists j29_person",
                "create table j29_person (id int primary key, name varchar(40), age int, city varchar(40))",
                "drop table if exists j29_user", "drop table if exists userAccess",
                "create table j29_user (id int primary key, name varchar(40), password varchar(255), enabled boolean, description varchar(255), email varchar(255))",
                "create table userAccess (userID int, userRight varchar(255))");
        setup.close();

        SQLDatabase db = new SQLDatabase(TestDB.connect());
        try {
            // The generic store is keyed by id with name as its label column, and is registered
            // under RowItem.
            DBClassStore<RowItem> store = db.generateGenericClassStore("j29_person", "id", "name");
            db.putClassStore(RowItem.class, store);
            DBTransaction tx = db.getTransaction();

            tx.begin();
            store.insert(row(1, "Anna", 31, "Bonn"));
            store.insert(row(2, "Bernd", 45, "Köln"));
            store.insert(row(3, "Clara", 27, null));
            tx.commit();

            tx.begin();
            store.insert(row(4, "Dora", 50, "Bonn"));
            tx.abort();

            tx.begin();
            // Three rows remain: Dora's insert was aborted, while the first transaction's three
            // inserts were committed.
            assertEquals(3, store.size(null));
            assertEquals("Bernd", store.getEntry(2).getProperty("name"));
            // Ages are 31, 45 and 27, so the range 30 to 50 matches Anna and Bernd: 2.
            assertEquals(2, count(store, "age", new Range<Integer>(30, 50)));
            // The LikeCondition "C%" matches only Clara.
            assertEquals(1, count(store, "name", new LikeCondition("C%")));
            // An array becomes an IN list; of 1, 3 and 99, only ids 1 and 3 exist: 2.
            assertEquals(2, count(store, "id", new Object[]{1, 3, 99}));
            // A null value matches rows whose city is null, which is only Clara.
            assertEquals(1, count(store, "city", null));
            assertEquals(2, count(store, "city", SQLConstraint.NOT_NULL));
            // The subselect with 40 yields the ids with age under 40, which are 1 (31) and 3 (27).
            // NOT IN leaves Bernd: 1.
            assertEquals(1, count(store, "id", new NotCondition(
                    new SubSelectCondition(SubSelectCondition.Operator.IN, "select id from j29_person where age<?", 40))));

            // Only Bernd's row holds "ern" (in its name) and "öln" (in Köln), so the count is 1.
            assertEquals(1, store.size(new FullTextSearchFilter<RowItem>("ern", "öln")));
            // With AND switched off, the map filter matches name Anna or city Köln, giving Anna
            // and Bernd. The added age range of 40 to 50 leaves only Bernd, aged 45.
            SQLMapFilter<RowItem> anyOf = new SQLMapFilter<RowItem>(Map.of("name", "Anna", "city", "Köln"));
            anyOf.setCombineWithAnd(false);
            SQLComboFilter<RowItem> combo = new SQLComboFilter<RowItem>(anyOf);
            combo.add(new SQLMapFilter<RowItem>("age", new Range<Integer>(40, 50)), true);
            assertEquals(1, store.size(combo));
            // Column names come back in the order of the create statement.
            assertEquals("[id, name, age, city]", java.util.Arrays.toString(db.getColumnNames(RowItem.class)));

            // The age change and the delete are committed together; the next transaction reads
            // them back.
            RowItem bernd = store.getEntry(2);
            bernd.setProperty("age", 46);
            store.update(bernd);
            assertTrue(store.deleteEntry(3));
            tx.commit();

            tx.begin();
            assertEquals(46, ((Number) store.getEntry(2).getProperty("age")).intValue());
            assertNull(store.getEntry(3));
            // Id 4 was never committed because its transaction was aborted.
            assertFalse(store.containsID(4));
            tx.commit();

            // Users are mapped onto j29_user and registered under UserImpl. The password set
            // before insert must let loginUser find and return the user.
            UserImplStore<UserImpl> users = new UserImplStore<UserImpl>(db,
                    new UserImplMapper<UserImpl>(db, "j29_user", "id", "name", null, UserImpl.class), UserImpl.class);
            db.putClassStore(UserImpl.class, users);
            UserImpl ada = new UserImpl(1, "ada");
            ada.setPassword("secret".toCharArray());
            users.insert(ada);
            assertEquals("ada", users.loginUser("ada", "secret".toCharArray(), "SQLDatabaseTest").getName());
        } finally {
            db.close();
        }
    }

    @Test
    public void duplicateConstraintOnTableQuery() throws Exception {
        Connection con = TestDB.connect();
        try {
            TestDB.exec(con, "drop table if exists j29_dup", "create table j29_dup (id int primary key, a int, b int)",
                    "insert into j29_dup values (1, 1, 1), (2, 1, 1), (3, 1, 2), (4, 2, 2)");
            String query = "select * from j29_dup";
            // Rows are (a, b) = (1,1), (1,1), (1,2) and (2,2). Only ids 1 and 2 share a pair, so
            // the duplicate constraint on a and b yields [1, 2].
            ResultSet rs = new ConnectionHelper(con).filterTable(query, "a",
                    SubSelectCondition.createDuplicateConstraint(query, "a", "b"));
            Set<Integer> ids = new TreeSet<Integer>();
            while (rs.next()) ids.add(rs.getInt("id"));
            // Closing the statement also closes its result set.
            rs.getStatement().close();
            assertEquals("[1, 2]", ids.toString());
        } finally {
            con.close();
        }
    }

    /**
     * The LinkedHashMap keeps the properties in the order name, age, city; the id is passed apart
     * from them.
     */
    private static RowItem row(int id, String name, int age, String city) {
        Map<String, Object> props = new LinkedHashMap<String, Object>();
        props.put("name", name);
        props.put("age", age);
        props.put("city", city);
        return new RowItem("j29_person", "id", id, props, "name", "age", "city");
    }

    /**
     * A HashMap is used because it accepts a null value, which count(store, "city", null) needs;
     * Map.of would reject a null.
     */
    private static int count(DBClassStore<RowItem> store, String column, Object value) throws Exception {
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put(column, value);
        return store.size(new SQLMapFilter<RowItem>(map));
    }
}
