/*
 * Builds the address-to-values map for TableCustomizer from a Swing table model. Each row is keyed
 * by the string in its email column. Its values are every cell of that row, email column included,
 * keyed by column name.
 */
package com.lanrerel.net.mail;

import java.util.HashMap;
import java.util.Map;

import javax.swing.table.TableModel;

public class TableModelCustomizer extends TableCustomizer {

    public TableModelCustomizer(TableModel model, int emailColumn) {
        super(createMap(model, emailColumn));
    }

    static Map<String, Map<String, String>> createMap(TableModel model, int emailColumn) {
        HashMap<String, Map<String, String>> map = new HashMap<String, Map<String, String>>();
        for (int row = 0; row < model.getRowCount(); row++) {
            try {
                // A null address throws NullPointerException, which skips the row. When two rows
                // share an address, the later row replaces the earlier one.
                map.put(model.getValueAt(row, emailColumn).toString(), parseRow(model, row));
            } catch (NullPointerException ignore) {
                // rows without an address are skipped
            }
        }
        return map;
    }

    static Map<String, String> parseRow(TableModel model, int row) {
        HashMap<String, String> map = new HashMap<String, String>();
        for (int column = 0; column < model.getColumnCount(); column++) {
            Object obj = model.getValueAt(row, column);
            // Null cells stay null and later replace their placeholder with an empty string. If
            // two columns share a name, the later column wins.
            map.put(model.getColumnName(column), obj == null ? null : obj.toString());
        }
        return map;
    }
}
