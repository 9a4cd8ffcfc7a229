package com.lanrerel.sql;

import com.lanrerel.Todo;
import com.lanrerel.util.Sets;

import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;

/**
 *  This class is meant to provide helper methods for the comparison of two relational tables with each other.
 */
@Todo("this class ist still experimental")
public class TableComparator {
    private ConnectionHelper helper1;
    private ConnectionHelper helper2;
    private String table1;
    private String table2;

    /**
     * Each table gets its own connection, so the two tables may live in different databases.
     */
    public TableComparator(Connection con1, String table1, Connection con2, String table2) {
        helper1 = new ConnectionHelper(con1);
        helper2 = new ConnectionHelper(con2);
        this.table1 = table1;
        this.table2 = table2;
    }

    /**
     * creates a report to describe the differences between two database tables.
     * 
     * @param writer an Appendable to write the report in
     * @return true if both tables have the same number of elements with the same content
     * @throws SQLException if there's a database access error
     */
    public boolean createReport(Appendable writer) throws SQLException, IOException {
        boolean same = true;
        int count1, count2;

        count1 = helper1.getCount(table1);
        count2 = helper2.getCount(table2);
        if (count1==count2) {
            writer.append("both tables have the same number of rows: "+count1);
        } else {
            same=false;
            if (count1>count2) writer.append("first"); else writer.append("second");
            // With 10 and 7 rows, this reports "first table is larger by 3 rows".
            writer.append(" table is larger by "+Math.abs(count1-count2)+" rows");
        }

        ResultSet rs1 = helper1.filterTable(table1, null);
        ResultSet rs2 = null;
        try {
        rs2 = helper2.filterTable(table2, null);

        HashMap<String, Object> map1, map2;
        boolean diffRow = false;
        int row=1;
        // Rows are paired by position in the order each result set returns them. The loop ends at
        // the shorter table, and because of the short-circuit, rs2 is not advanced once rs1 is
        // exhausted.
        while (rs1.next() && rs2.next()) {
            map1 = helper1.extractRow(rs1);
            map2 = helper2.extractRow(rs2);
            if (!Sets.same(map1, map2)) {
                diffRow = true;
                same = false;
                // Only the first differing row is reported; the loop stops there.
                writer.append("\nfirst different row: "+row);
                writer.append("\n\nfirst row:\n"+Sets.toString(map1));
                writer.append("\n\nsecond row:\n"+Sets.toString(map2));
                break;
            } else {
                row++;                
            }
        }
        // This covers only the rows both tables share; a count difference has already been
        // reported and set the result to false.
        if (!diffRow) writer.append("\nThe existing rows in both tables are the same.");
        } finally {
            try {
                rs1.getStatement().close();
            } finally {
                if (rs2 != null) rs2.getStatement().close();
            }
        }
        return same;
    }
}
