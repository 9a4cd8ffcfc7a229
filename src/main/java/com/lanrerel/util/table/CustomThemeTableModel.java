/*
 * Exposes a CustomTheme as a fixed table of eight rows and two columns so that a JTable can show
 * and edit its colours. Column 0 holds a constant key per row. Column 1 reads the matching theme
 * colour live through its getter, and edits go back through the matching setter. Replacing the
 * theme with setTheme notifies listeners so that views reread every cell.
 */
package com.lanrerel.util.table;

import com.lanrerel.util.gui.CustomTheme;

import java.awt.Color;

import javax.swing.plaf.ColorUIResource;
import javax.swing.table.AbstractTableModel;

public class CustomThemeTableModel extends AbstractTableModel {

    private static final long serialVersionUID = 0L;
    /**
     * Reads and writes go straight to this object, which is held by reference, so changes made
     * here show wherever else the same theme is used.
     */
    CustomTheme theme;

    public CustomThemeTableModel(CustomTheme theme) {
        this.theme = theme;
    }

    public CustomTheme getTheme() {
        return theme;
    }

    public void setTheme(CustomTheme theme) {
        this.theme = theme;
        // The rows are read from theme on demand, so a JTable would keep showing the old theme's
        // colours without this event.
        fireTableDataChanged();
    }

    public String getColumnName(int column) {
        switch (column) {
        case 0:
            return "key";
        case 1:
            return "value";
        default:
            throw new ArrayIndexOutOfBoundsException();
        }
    }

    public Class<?> getColumnClass(int column) {
        switch (column) {
        case 0:
            return String.class;
        case 1:
            // JTable looks up renderers and editors by this class and its superclasses, so
            // Color-based ones apply to the value column.
            return ColorUIResource.class;
        default:
            throw new ArrayIndexOutOfBoundsException();
        }
    }

    public int getColumnCount() {
        return 2;
    }

    public int getRowCount() {
        return 8;
    }

    public boolean isCellEditable(int row, int column) {
        return column == 1;
    }

    public Object getValueAt(int row, int column) {
        if (column == 0) {
            // The row order must match the value branch below and setValueAt: row 3, for example,
            // is key "secundary1", getSecondary1 and setSecondary1.
            switch (row) {
            case 0:
                return "primary1";
            case 1:
                return "primary2";
            case 2:
                return "primary3";
            case 3:
                return "secundary1";
            case 4:
                return "secundary2";
            case 5:
                return "secundary3";
            case 6:
                return "black";
            case 7:
                return "white";
            default:
                throw new ArrayIndexOutOfBoundsException();
            }
        } else {
            switch (row) {
            case 0:
                return theme.getPrimary1();
            case 1:
                return theme.getPrimary2();
            case 2:
                return theme.getPrimary3();
            case 3:
                return theme.getSecondary1();
            case 4:
                return theme.getSecondary2();
            case 5:
                return theme.getSecondary3();
            case 6:
                return theme.getBlack();
            case 7:
                return theme.getWhite();
            default:
                throw new ArrayIndexOutOfBoundsException();
            }
        }
    }

    public void setValueAt(Object value, int row, int column) {
        // The column argument is not checked, but isCellEditable lets table edits reach here only
        // for column 1. A value that is not a Color throws ClassCastException. A valid value is
        // wrapped in a new ColorUIResource before the theme stores it.
        switch (row) {
        case 0:
            theme.setPrimary1(new ColorUIResource((Color) value));
            break;
        case 1:
            theme.setPrimary2(new ColorUIResource((Color) value));
            break;
        case 2:
            theme.setPrimary3(new ColorUIResource((Color) value));
            break;
        case 3:
            theme.setSecondary1(new ColorUIResource((Color) value));
            break;
        case 4:
            theme.setSecondary2(new ColorUIResource((Color) value));
            break;
        case 5:
            theme.setSecondary3(new ColorUIResource((Color) value));
            break;
        case 6:
            theme.setBlack(new ColorUIResource((Color) value));
            break;
        case 7:
            theme.setWhite(new ColorUIResource((Color) value));
            break;
        default:
            throw new ArrayIndexOutOfBoundsException();
        }
    }
}
