/*
 * Shows one database table in an editable single-selection JTable backed by a JDBCRowModel on the
 * given connection, optionally in insert mode. Moving the selection to another row, or clicking
 * the header, asks the model to update its row, and any error is shown in a dialog. When the table
 * leaves its container, any pending transaction is committed.
 */
package com.lanrerel.sql;

import com.lanrerel.util.gui.AncestorAdapter;
import com.lanrerel.util.gui.Menus;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.sql.Connection;
import java.sql.SQLException;

import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.AncestorEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class JDBCTableEditor extends JTable {
   private static final long serialVersionUID = 6599873513226515371L;
   /**
    * Last selected row seen by the listener; -1 means no row.
    */
   int lastRow = -1;

   public JDBCTableEditor(final Connection con, String tableName) throws SQLException {
      this(con, tableName, false);
   }

   public JDBCTableEditor(final Connection con, String tableName,
         boolean insertMode) throws SQLException {
      super(new JDBCRowModel(con, tableName));
      if(insertMode) ((JDBCRowModel)getModel()).setInsertMode(true);
      setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

      getSelectionModel().addListSelectionListener(new ListSelectionListener() {
         public void valueChanged(ListSelectionEvent ev) {
            try {
               // Adjusting events and reselecting the same row are ignored, so updateRow runs once
               // for each move to a different row; clearing the selection only records -1.
               if(ev.getValueIsAdjusting()) return;
               if(getSelectedRow() == lastRow) return;
               lastRow = getSelectedRow();
               if(lastRow == -1) return;
               ((JDBCRowModel)getModel()).updateRow();
            } catch (Exception ex) {
               Menus.showExceptionDialog(JDBCTableEditor.this, ex);
            }
         }
      });
      // Clicks on the header also call updateRow.
      MouseAdapter headerMouseListener = new MouseAdapter() {
         public void mouseClicked(MouseEvent e) {
            try {
               ((JDBCRowModel)getModel()).updateRow();
            } catch (Exception ex) {
               Menus.showExceptionDialog(JDBCTableEditor.this, ex);
            }
         }
      };
      getTableHeader().addMouseListener(headerMouseListener);
      
      addAncestorListener(new AncestorAdapter() {
         public void ancestorRemoved(AncestorEvent event) {
            try {
               // Commits when the table leaves its container and the connection is not in
               // auto-commit mode. A failed commit is reported to the user.
               if(!con.getAutoCommit()) con.commit();
            } catch (SQLException ex) {
               Menus.showExceptionDialog(JDBCTableEditor.this, ex);
            }
         }
      });
   }
}
