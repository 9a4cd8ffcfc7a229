/*
 * Wraps a Swing TableModel, forwarding row and column counts, names, writes and listener
 * registration to it, while keeping per-column converters, renderers and editors keyed by column
 * index. getValueAt runs the inner model's value through the column's converter, and
 * getColumnClass reports that converter's target class, so both stay in step because setConverter
 * stores them as one pair. applyStyle first lets any TableCustomizer found by unwrapping the inner
 * model style the JTable, then installs this wrapper's own renderers and editors, so those win. A
 * read-only flag is checked before the inner model is asked whether a cell is editable. Column
 * names are turned into indices through TableUtils.getColumn.
 */
package com.lanrerel.util.table;

import com.lanrerel.calendar.Timed;
import com.lanrerel.util.Misc;
import com.lanrerel.util.PatternExtractor;
import java.util.AbstractMap.SimpleEntry;
import com.lanrerel.util.Wrapped;
import com.lanrerel.util.gui.EditableComponent;

import java.text.DateFormat;
import java.text.Format;
import java.text.ParseException;
import java.util.Date;
import java.util.Hashtable;
import java.util.Map.Entry;

import javax.swing.JTable;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

public class TableModelWrapper implements TableModel, Wrapped<TableModel>,
        TableCustomizer, EditableComponent {
    /**
     * Converts Date, Number, Timed or text values to a Date, e.g. the Integer 1000 becomes the
     * Date one second after the epoch, since Number is read as milliseconds; text goes through the
     * default DateFormat, and unparsable text or any other type gives null.
     */
    public static PatternExtractor<Object, Date> DATE_CONVERTER =
            new PatternExtractor<Object, Date>() {
        public Date extractPattern(Object time) {
            if(time instanceof Date) {
                return (Date) time;
            } else if(time instanceof Number) {
                return new Date(((Number) time).longValue());
            } else if(time instanceof Timed) {
                return new Date(((Timed) time).getTime());
            } else if(time instanceof CharSequence) {
                try {
                    return DateFormat.getInstance().parse(time.toString());
                } catch (ParseException ex) {}
            }
            return null;
        }
    };

    private final TableModel model;
    /**
     * Column index mapped to a pair of converter and the class it produces; getValueAt uses the
     * first, getColumnClass the second.
     */
    private final Hashtable<Integer, Entry<PatternExtractor<Object, ?>, Class<?>>> columnConverter =
            new Hashtable<Integer, Entry<PatternExtractor<Object,?>, Class<?>>>();
    @SuppressWarnings("unchecked")
    private final Hashtable<Integer, TableCellRenderer> renderers =
            new Hashtable<Integer, TableCellRenderer>();
    @SuppressWarnings("unchecked")
    private final Hashtable<Integer, TableCellEditor> editors =
            new Hashtable<Integer, TableCellEditor>();
    /**
     * Starts false, so a new wrapper is editable.
     */
    private boolean readOnly;

    public TableModelWrapper(TableModel model) {
        this.model = model;
    }

    /**
     * Using the value of the object in the given row, the model tries to
     * determine the most fitting class for each column and set accordingly.
     * @param row - the row to base the column classes on.
     */
    public synchronized void setColumnClassBasedOnRow(int row) {
        // Values come through this wrapper's getValueAt, so they are already converted; null cells
        // leave their column alone, and a differing class installs a cast converter that replaces
        // any earlier converter on that column.
        for(int c=0; c<getColumnCount(); c++) {
            Object value = getValueAt(row, c);
            if(value != null && !value.getClass().equals(getColumnClass(c))) {
                setColumnClass(c, value.getClass());
            }
        }
    }

    public void setColumnClass(String column, Class<?> type) {
        setColumnClass(TableUtils.getColumn(this, column), type);
    }

    @SuppressWarnings("unchecked")
    public synchronized <T> void setColumnClass(int column, final Class<T> type) {
        // Only casts: a non-null value of another type makes Class.cast throw ClassCastException
        // when the cell is read, while null passes through.
        PatternExtractor<Object, T> converter = new PatternExtractor<Object, T>() {
            public T extractPattern(Object originalObject) {
                return type.cast(originalObject);
            }
        };
        setConverter(column, converter, type);
    }

    public synchronized Entry<PatternExtractor<Object, ?>, Class<?>> setConverter(String column, Format format) {
        return setConverter(TableUtils.getColumn(this, column), format);
    }

    public synchronized Entry<PatternExtractor<Object, ?>, Class<?>> setConverter(int column, final Format format) {
        PatternExtractor<Object, String> converter = new PatternExtractor<Object, String>() {
            public String extractPattern(Object obj) {
                // Null cells become an empty string instead of reaching the Format.
                return obj==null ?  "" : format.format(obj);
            }
        };
        return setConverter(column, converter, String.class);
    }

    public synchronized <T> Entry<PatternExtractor<Object, ?>, Class<?>> setConverter(String column,
            PatternExtractor<Object, T> converter, Class<T> convertedType) {
        return setConverter(TableUtils.getColumn(this, column), converter, convertedType);
    }

    public synchronized <T> Entry<PatternExtractor<Object, ?>, Class<?>> setConverter(int column,
            PatternExtractor<Object, T> converter, Class<T> convertedType) {
        // Checked against the current column count; the return value is the previous pair for this
        // column, or null if there was none.
        if(column < 0 || column >= getColumnCount())
            throw new IllegalArgumentException("non-existing column: " + column);
        return columnConverter.put(column, new SimpleEntry<PatternExtractor<Object, ?>, Class<?>>(converter, convertedType));
    }

    public TableCellRenderer setRenderer(String column, TableCellRenderer renderer) {
        return setRenderer(TableUtils.getColumn(this, column), renderer);
    }

    @SuppressWarnings("unchecked")
    public synchronized TableCellRenderer setRenderer(int column, TableCellRenderer renderer) {
        // No range check here, unlike setConverter; the index is first used when applyStyle looks
        // the column up.
        return renderers.put(column, renderer);
    }

    public synchronized TableCellEditor setEditor(String column, TableCellEditor editor) {
        return setEditor(TableUtils.getColumn(this, column), editor);
    }

    @SuppressWarnings("unchecked")
    public synchronized TableCellEditor setEditor(int column, TableCellEditor editor) {
        return editors.put(column, editor);
    }

    public synchronized void applyStyle(JTable table) {
        // 1) apply style of underlying model
        TableCustomizer styler = Misc.unwrap(model, TableCustomizer.class);
        if(styler != null)
            styler.applyStyle(table);

        // 2) apply own style attributes
        TableColumnModel cmodel = table.getColumnModel();
        for(Integer column : renderers.keySet()) {
            // The stored index is used as a position in the table's column model.
            cmodel.getColumn(column).setCellRenderer(renderers.get(column));
        }
        for(Integer column : editors.keySet()) {
            cmodel.getColumn(column).setCellEditor(editors.get(column));
        }
    }

    public static boolean applyStyleFor(JTable table) {
        // Returns false without touching the table when its model does not unwrap to a
        // TableCustomizer.
        TableCustomizer styler = Misc.unwrap(table.getModel(), TableCustomizer.class);
        if(styler == null)
            return false;
        styler.applyStyle(table);
        return true;
    }

    public static TableModelWrapper wrap(TableModel model, final TableCustomizer customizer) {
        // The extra customizer runs after the wrapper's own style, so renderers or editors it sets
        // replace the wrapper's; a null customizer is skipped.
        return new TableModelWrapper(model) {
            @Override
            public synchronized void applyStyle(JTable table) {
                super.applyStyle(table);
                if(customizer != null)
                    customizer.applyStyle(table);
            }
        };
    }

    public void addTableModelListener(TableModelListener l) {
        model.addTableModelListener(l);
    }

    public Class<?> getColumnClass(int columnIndex) {
        Entry<PatternExtractor<Object, ?>, Class<?>> cc = columnConverter.get(columnIndex);
        if(cc != null)
            return cc.getValue();
        // Columns without a converter report the inner model's class.
        return model.getColumnClass(columnIndex);
    }

    public int getColumnCount() {
        return model.getColumnCount();
    }

    public String getColumnName(int columnIndex) {
        return model.getColumnName(columnIndex);
    }

    public int getRowCount() {
        return model.getRowCount();
    }

    public Object getValueAt(int rowIndex, int columnIndex) {
        Object value = model.getValueAt(rowIndex, columnIndex);

        // apply possible convert of column value
        Entry<PatternExtractor<Object, ?>, Class<?>> cc = columnConverter.get(columnIndex);
        if(cc != null) {
            // The converter sees the raw inner value; a column with no converter returns it
            // unchanged.
            value = cc.getKey().extractPattern(value);
        }

        return value;
    }

    public synchronized void setReadOnly(boolean flag) {
        readOnly = flag;
    }

    public boolean isEditable() {
        return !readOnly;
    }

    public void setEditable(boolean flag) {
        setReadOnly(!flag);
    }

    public boolean isCellEditable(int rowIndex, int columnIndex) {
        // Read-only wins over the inner model, which is only asked when the wrapper is editable.
        if(!isEditable())
            return false;
        return model.isCellEditable(rowIndex, columnIndex);
    }

    public void removeTableModelListener(TableModelListener l) {
        model.removeTableModelListener(l);
    }

    public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
        // Values are written to the inner model as given, with no reverse conversion through the
        // column's converter.
        model.setValueAt(aValue, rowIndex, columnIndex);
    }

    public TableModel unwrap() {
        return model;
    }
}
