/*
 * Reads texts from a table through ResourceBundle.getBundle with JDBCResourceControl. The texts
 * are read once per key without caching and once with caching. For the German locale, a key with a
 * German value returns it, and a key without one falls back to the base column. A
 * TableListResourceBundle is then built directly and must see table changes only after
 * refreshContent.
 */
package com.lanrerel.sql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.junit.Test;

/**
 * ResourceBundle.getBundle with JDBCResourceControl reads texts from a table, one value
 * column per locale, both querying per key (JDBCResourceBundle) and cached (TableListResourceBundle).
 */
public class TableBundleTest {

    @Test
    public void bundlesFromTable() throws Exception {
        Connection con = TestDB.connect();
        try {
            TestDB.exec(con, "drop table if exists j30_texts",
                    "create table j30_texts (k varchar(20) primary key, text varchar(40), text_de varchar(40))",
                    "insert into j30_texts values ('hello', 'Hello', 'Hallo'), ('bye', 'Bye', null)");
            // Runs once without caching and once with it. Clearing the cache first keeps getBundle
            // from handing back the bundle made in the previous pass.
            for (boolean caching : new boolean[]{false, true}) {
                ResourceBundle.clearCache();
                ResourceBundle de = ResourceBundle.getBundle("j30_texts", Locale.GERMAN,
                        new JDBCResourceControl(con, "k", "text", caching));
                // Only the caching pass may return something other than a JDBCResourceBundle.
                assertTrue(de instanceof JDBCResourceBundle || caching);
                assertEquals("Hallo", de.getString("hello"));
                // "bye" has no German value, so the base column's "Bye" is returned.
                assertEquals("Bye", de.getString("bye"));
                try {
                    // A key absent from the table must raise MissingResourceException rather than
                    // return null.
                    de.getString("missing");
                    fail();
                } catch (MissingResourceException expected) {
                }
            }
            // Clears the cache so that no cached bundle keeps using this connection after it is
            // closed.
            ResourceBundle.clearCache();

            TableListResourceBundle bundle = new TableListResourceBundle(con, "j30_texts", "k", "text");
            assertEquals("Bye", bundle.getString("bye"));
            TestDB.exec(con, "update j30_texts set text='Farewell' where k='bye'", "insert into j30_texts values ('new', 'New', null)");
            // The bundle read its rows when it was built; the update and insert above become
            // visible only after this reload.
            bundle.refreshContent();
            assertEquals("Farewell", bundle.getString("bye"));
            assertTrue(bundle.containsKey("new"));
        } finally {
            con.close();
        }
    }
}
