/*
 * Edits one table three ways, checking the stored rows after each step. JDBCTableEditor on the
 * event thread changes a name and inserts a row through its insert row. JDBCTableModel writes a
 * single cell. RowItemTableModel saves the one row changed among RowItems taken from a
 * ResultSetTableModel. The test is skipped without a display.
 */
package com.lanrerel.sql;

import static org.junit.Assert.assertEquals;

import java.awt.GraphicsEnvironment;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;

import org.junit.Assume;
import org.junit.Test;

/**
 * Editing a table through JDBCTableEditor (a row is written when another row is selected;
 * the insert row adds a row), JDBCTableModel writing each cell, and RowItemTableModel saving
 * the rows a ResultSetTableModel handed out.
 */
public class TableEditingTest {

    @Test
    public void editInsertAndSaveRows() throws Exception {
        Assume.assumeFalse("needs a display (Xvfb)", GraphicsEnvironment.isHeadless());
        final Connection con = TestDB.connect();
        try {
            TestDB.exec(con, "drop table if exists j31_item",
                    "create table j31_item (id int primary key, name varchar(40))",
                    "insert into j31_item values (1, 'one'), (2, 'two')");

            SwingUtilities.invokeAndWait(() -> {
                try {
                    JDBCTableEditor editor = new JDBCTableEditor(con, "j31_item", true);
                    JDBCRowModel model = (JDBCRowModel) editor.getModel();
                    // Two table rows plus the insert row give 3.
                    assertEquals(3, model.getRowCount());
                    editor.setValueAt("ONE", 0, 1);
                    assertEquals("ONE", model.getValueAt(0, 1));
                    // Selecting row 1 moves off row 0; this is what writes the edited "ONE" to the
                    // table.
                    editor.getSelectionModel().setSelectionInterval(1, 1);
                    // Row 2 is the insert row. updateRow adds id 3, and a fresh insert row raises
                    // the count to 4.
                    model.setValueAt(3, 2, 0);
                    model.setValueAt("three", 2, 1);
                    model.updateRow();
                    assertEquals(4, model.getRowCount());
                } catch (Exception ex) {
                    // A Runnable cannot throw checked exceptions, so they are wrapped;
                    // invokeAndWait then passes the failure to the test thread.
                    throw new AssertionError(ex);
                }
            });
            // Read through the plain connection, so this shows what actually reached the table.
            assertEquals("[1=ONE, 2=two, 3=three]", rows(con));

            JDBCTableModel cells = new JDBCTableModel(con, "j31_item", true);
            // Row 1, column 1 is the name of id 2; the model writes it to the table at once.
            cells.setValueAt("TWO", 1, 1);
            cells.close();
            assertEquals("[1=ONE, 2=TWO, 3=three]", rows(con));

            // The result set is scrollable, which lets the model reach rows by index rather than
            // only moving forward.
            ResultSet rs = con.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)
                    .executeQuery("select * from j31_item order by id");
            ResultSetTableModel view = new ResultSetTableModel(rs, "id");
            assertEquals(3, view.getRowCount());
            List<RowItem> list = new ArrayList<RowItem>();
            for (int i = 0; i < view.getRowCount(); i++) list.add(view.getRow(i));
            // The RowItems are still used after their statement is closed, as saveDirtyRows below
            // shows.
            rs.getStatement().close();
            RowItemTableModel items = new RowItemTableModel(list);
            items.setEditable(true);
            // Row 2, column 1 is id 3's name, so exactly one row becomes dirty.
            items.setValueAt("drei", 2, 1);
            assertEquals(1, items.getDirtyRows().size());
            items.saveDirtyRows(con);
            assertEquals("[1=ONE, 2=TWO, 3=drei]", rows(con));
        } finally {
            con.close();
        }
    }

    /**
     * Turns the id-to-name map into text, for example "{1=ONE, 2=two}" into "[1=ONE, 2=two]". The
     * asserts rely on the map keeping the query's id order.
     */
    private static String rows(Connection con) throws Exception {
        return new ConnectionHelper(con).loadAsMap("select id, name from j31_item order by id", "id", "name", null)
                .toString().replace("{", "[").replace("}", "]");
    }
}
