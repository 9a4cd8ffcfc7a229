/*
 * Checks table copying and dumping between two databases on the same server. A source table with
 * two rows is copied over a destination table holding one stale row, and the copy must then
 * compare equal and count exactly two rows. Copying a table that does not exist in the source must
 * throw. Changing a row in the destination must make the comparison fail. When the mysqldump and
 * mysql programs exist, a dump of the source is loaded into the emptied destination and must
 * compare equal again.
 */
package com.lanrerel.sql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.net.URI;
import java.sql.Connection;
import java.sql.SQLException;

import org.junit.Assume;
import org.junit.Test;

/**
 * JDBCBackup copies a table into a second database, TableComparator reports the copies
 * equal (and a changed row), and Mysqldump dumps the table with mysqldump and loads it with mysql.
 */
public class BackupTest {

    @Test
    public void copyCompareDumpAndLoad() throws Exception {
        Connection src = TestDB.connect();
        TestDB.exec(src, "create database if not exists lanrerel_test2",
                "drop table if exists j32_city",
                "create table j32_city (id int primary key, name varchar(40), founded date)",
                "insert into j32_city values (1, 'Bonn', '1200-01-01'), (2, 'Köln', null)");
        URI uri = URI.create(TestDB.URL.substring(5));
        // Swaps only the database path, so the second connection uses the same server and
        // credentials.
        String url2 = TestDB.URL.replace(uri.getPath(), "/lanrerel_test2");
        Connection dst = TestDB.connect(url2);
        try {
            // Row 9 exists only in the destination, so the count of 2 checked below shows that the
            // copy replaced the old content rather than adding to it.
            TestDB.exec(dst, "drop table if exists j32_city",
                    "create table j32_city (id int primary key, name varchar(40), founded date)",
                    "insert into j32_city values (9, 'stale', null)");

            new JDBCBackup(src).copyTo(dst, null, null, null, "j32_city");
            StringBuilder report = new StringBuilder();
            boolean same = new TableComparator(src, "j32_city", dst, "j32_city").createReport(report);
            assertTrue(report.toString(), same);
            assertEquals(2, new ConnectionHelper(dst).getCount("j32_city"));

            // j32_gone exists only in the destination, so the copy has no source table and must
            // raise an SQLException.
            TestDB.exec(src, "drop table if exists j32_gone");
            TestDB.exec(dst, "drop table if exists j32_gone", "create table j32_gone (id int)");
            try {
                new JDBCBackup(src).copyTo(dst, null, null, null, "j32_gone");
                fail("a failed backup must not pass as a copy");
            } catch (SQLException expected) {
            }

            TestDB.exec(dst, "update j32_city set name='Cologne' where id=2");
            assertFalse(new TableComparator(src, "j32_city", dst, "j32_city").createReport(new StringBuilder()));

            // Without the two programs, the dump steps are skipped and the earlier checks still
            // count.
            Assume.assumeTrue("needs the mysqldump and mysql programs",
                    new File("/usr/bin/mysqldump").canExecute() && new File("/usr/bin/mysql").canExecute());
            File dump = File.createTempFile("j32", ".sql");
            dump.deleteOnExit();
            new Mysqldump().setServer(uri.getHost()).setUser(TestDB.USER).setPassword(TestDB.PASSWORD)
                    .setDatabase(uri.getPath().substring(1)).setTable("j32_city").storeTo(dump, null, true);
            // The table is dropped first, so the final comparison can only pass if loading the
            // dump recreates both the table and its rows.
            TestDB.exec(dst, "drop table j32_city");
            new Mysqldump().setServer(uri.getHost()).setUser(TestDB.USER).setPassword(TestDB.PASSWORD)
                    .setDatabase("lanrerel_test2").loadFrom(dump, null, true);
            assertTrue(new TableComparator(src, "j32_city", dst, "j32_city").createReport(new StringBuilder()));
        } finally {
            src.close();
            dst.close();
        }
    }
}
