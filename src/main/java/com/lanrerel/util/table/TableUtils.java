package com.lanrerel.util.table;

import com.lanrerel.math.CounterMap;
import com.lanrerel.math.RomanNumber;
import com.lanrerel.servlet.HtmlSupported;
import com.lanrerel.util.DetailedString;
import com.lanrerel.util.Filter;
import com.lanrerel.util.Misc;
import com.lanrerel.util.Strings;
import com.lanrerel.util.gui.MyAbstractAction;
import com.lanrerel.util.gui.PercentFormat;
import com.lanrerel.util.gui.SelectAllOnFocusGain;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.DefaultCellEditor;
import javax.swing.InputMap;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JViewport;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;
import javax.swing.text.JTextComponent;

public class TableUtils {
    /**
	* The boolean table cell renderer. This renderer is a used when the table items are true/false values.
	* Each table item will be represented as a check-box.
	* Will also use the boolean value to check/uncheck this check-box
	* Will set the border of the table cell based on focus availability.
	*/
    public static class BooleanRenderer extends JCheckBox implements TableCellRenderer, javax.swing.plaf.UIResource {

        private static final long serialVersionUID = -1033122242698172879L;

        private static final Border noFocusBorder = new EmptyBorder(1, 1, 1, 1);

        public BooleanRenderer() {
            super();
            setHorizontalAlignment(JLabel.CENTER);
            setBorderPainted(true);
        }

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            // Colours follow the table's selection state because one component renders every cell.
            if (isSelected) {
                setForeground(table.getSelectionForeground());
                super.setBackground(table.getSelectionBackground());
            } else {
                setForeground(table.getForeground());
                setBackground(table.getBackground());
            }
            // set the boolean value
            setSelected((value != null && (Boolean) value));
            // set the border of the table cell accordingly
            if (hasFocus) {
                setBorder(UIManager.getBorder("Table.focusCellHighlightBorder"));
            } else {
                setBorder(noFocusBorder);
            }
            return this;
        }
    }

    static class FontRenderer extends DefaultTableCellRenderer {

        private static final long serialVersionUID = 0L;

        @Override
        public void setValue(Object value) {
            // The value must be a Font; null throws NullPointerException at getName.
            setFont((Font) value);
            setText(((Font) value).getName());
            setToolTipText(((Font) value).getName());
        }
    }

    static class MultiRenderer extends DefaultTableCellRenderer {

        private static final long serialVersionUID = 0L;

        ColorRenderer colorRenderer = new ColorRenderer(false);

        FontRenderer fontRenderer = new FontRenderer();

        TimeCellRenderer timeRenderer = new TimeCellRenderer();

        MultiRenderer() {
        }

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            // Dates, colours and fonts go to their own renderers; anything else gets default
            // rendering.
            if (value instanceof Date) {
                return timeRenderer.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
            } else if (value instanceof Color) {
                return colorRenderer.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
            } else if (value instanceof Font) {
                return fontRenderer.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
            }
            return super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        }
    }

    static class MultiEditor extends DefaultCellEditor {

        private static final long serialVersionUID = 0L;

        ColorDialogCellEditor colorEditor = new ColorDialogCellEditor();

        FontCellEditor fontEditor = new FontCellEditor();

        TableCellEditor active = null;

        MultiEditor() {
            super(new JTextField());
        }

        @Override
        public Object getCellEditorValue() {
            return active != null ? active.getCellEditorValue() : super.getCellEditorValue();
        }

        @Override
        public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
            // Only colours and fonts get their own editors; other values are edited in the text
            // field.
            if (value instanceof Color) {
                active = colorEditor;
                return colorEditor.getTableCellEditorComponent(table, value, isSelected, row, column);
            } else if (value instanceof Font) {
                active = fontEditor;
                return fontEditor.getTableCellEditorComponent(table, value, isSelected, row, column);
            }
            active = null;
            return super.getTableCellEditorComponent(table, value, isSelected, row, column);
        }
    }

    static class ToolTipRenderer extends DefaultTableCellRenderer {

        private static final long serialVersionUID = 0L;

        TableCellRenderer renderer = null;

        String tooltip;

        ToolTipRenderer() {
        }

        ToolTipRenderer(TableCellRenderer renderer) {
            super();
            this.renderer = renderer;
        }

        ToolTipRenderer(TableCellRenderer renderer, String tooltip) {
            this(renderer);
            this.tooltip = tooltip;
        }

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, final boolean isSelected, boolean hasFocus, int row, int column) {
            // An explicit tooltip always wins; otherwise the tooltip is derived from the cell
            // value.
            Component c;
            // if there is no delegate renderer then use the default implementation
            if (renderer == null) {
                c = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
            } else {
                c = renderer.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
            }
            // the default rendering will return this component as well
            if (!(c instanceof JComponent)) {
                // Only JComponents can carry a tooltip, so anything else is returned untouched.
                return c;
            }
            // just immediately set it if we have one
            if (tooltip != null) {
                ((JComponent) c).setToolTipText(tooltip);
            } else {
                // if there is no tooltip explicitly specified then try to get one
                // by looking at the value
                if (value instanceof DetailedString) {
                    // A DetailedString is replaced by its detailed text before the other checks
                    // run.
                    value = ((DetailedString) value).toDetailedString();
                }
                if (value instanceof HtmlSupported) {
                    try {
                        // On IOException the value stays as it was and is treated as plain text.
                        ((JComponent) c).setToolTipText("<html>" + ((HtmlSupported) value).toHtml(this) + "</html>");
                        return c;
                    } catch (IOException ignore) {
                    }
                }
                // Only non-empty text that does not already start with "<html>" (any case) gets a
                // tooltip. Everything else clears it, so a reused renderer component does not keep
                // the previous cell's tooltip.
                if (value != null && value.toString().length() > 0 && !Strings.left(value.toString(), 6).toLowerCase().equals("<html>")) {
                    // Encoded so markup characters in the value show literally rather than being
                    // read as HTML.
                    String html = "<html>" + Strings.encodeXML(value.toString());
                    // HTML ignores raw newlines, so each becomes a line break.
                    html = html.replace("\n", "<br>");
                    ((JComponent) c).setToolTipText(html);
                } else {
                    ((JComponent) c).setToolTipText(null);
                }
            }
            return c;
        }
    }

    private TableUtils() {
    }

    public static TableCellRenderer getMultiRenderer() {
        return new MultiRenderer();
    }

    /**
	* Gets a color renderer
	 */
    public static TableCellRenderer getColorRenderer() {
        return new ColorRenderer(false);
    }

    public static TableCellEditor getColorEditor() {
        return new ColorDialogCellEditor();
    }

    /**
	* Gets a date editor .  Can be used to edit Date objects
	 */
    public static FormattedCellEditor getDateEditor() {
        // Uses the default locale's short date style.
        return new FormattedCellEditor(DateFormat.getDateInstance(DateFormat.SHORT));
    }

    /**
	* Gets a font renderer that can be used to render Font objects.
	*/
    public static TableCellRenderer getFontRenderer() {
        return new FontRenderer();
    }

    /**
	* Gets a font editor that can be used to edit Font objects.
	*/
    public static TableCellEditor getFontEditor() {
        return new FontCellEditor();
    }

    public static TimeCellRenderer getTimeRenderer(boolean useToolTipText) {
        return new TimeCellRenderer(useToolTipText);
    }

    /**
	* Gets a CurrencyCellRenderer object.
	* @param useToolTipText whether the renderer should set tool tip text
	*/
    public static CurrencyCellRenderer getCurrencyRenderer(boolean useToolTipText) {
        return new CurrencyCellRenderer(useToolTipText);
    }

    /**
	* Gets a cell renderer that displays the value w/ toolTip text.
	* In the case where the rendered cell is not a JComponent then no
	* toolTip will be set.
	*/
    public static DefaultTableCellRenderer getToolTipRenderer() {
        return new ToolTipRenderer();
    }

    /**
	* Gets a cell renderer that displays the value w/ toolTip text.
	*/
    public static DefaultTableCellRenderer getToolTipRenderer(TableCellRenderer renderer) {
        return new ToolTipRenderer(renderer);
    }

    public static void delegateRenderingToModel(JTable table) {
        // A plain default renderer is the fallback.
        delegateRenderingToModel(table, new DefaultTableCellRenderer());
    }

    /**
	* Installs a model specific cell renderers for all cells of the table.
	* It will use the default renderer when the renderer for a specific
	* TableCell cannot be retrieved.
	*/
    public static void delegateRenderingToModel(JTable table, TableCellRenderer defaultRenderer) {
        // One renderer instance serves every column present now; columns added later do not get
        // it.
        TableModelRenderer renderer = new TableModelRenderer(defaultRenderer);
        TableColumnModel cmodel = table.getColumnModel();
        for (int c = 0; c < cmodel.getColumnCount(); c++) {
            cmodel.getColumn(c).setCellRenderer(renderer);
        }
    }

    /**
	* Specifies whether the table should stop editing the edited cell when it loses
	* focus.
	*/
    public static void setTerminateEditOnFocusLost(JTable table, boolean flag) {
        // JTable reads this client property key when focus leaves an editing cell.
        table.putClientProperty("terminateEditOnFocusLost", flag);
    }

    /**
	* Stops editing the edited cell in the specified table.
	* @return false if the active editor refused to stop editing; true otherwise
	*/
    public static boolean stopCellEditing(JTable table) {
        // No active editor counts as successfully stopped.
        TableCellEditor editor = table.getCellEditor();
        if (editor != null) {
            return editor.stopCellEditing();
        }
        return true;
    }

    /**
	* Installs for each table cell in the input table a renderer
	* that supports ToolTip text.  This works by delegating the
	* rendering to the existing TableCellRenderer.
	*/
    public static void enableToolTips(JTable table) {
        TableColumnModel cmodel = table.getColumnModel();
        for (int i = 0; i < cmodel.getColumnCount(); i++) {
            TableColumn column = cmodel.getColumn(i);
            // A column without its own renderer gets the class default resolved now, so later
            // default-renderer changes do not reach it. Calling this twice nests the wrappers.
            TableCellRenderer r = column.getCellRenderer();
            if (r == null) {
                r = table.getDefaultRenderer(table.getColumnClass(i));
            }
            column.setCellRenderer(TableUtils.getToolTipRenderer(r));
        }
    }

    /**
	* Adds tool tips to the column headers.
	* You can later set tool tips individually for each column by using
	* {@link #setToolTipForHeader(JTable, String, String)}.
	*/
    public static void enableToolTipsForHeader(JTable table) {
        TableCellRenderer renderer = table.getTableHeader().getDefaultRenderer();
        table.getTableHeader().setDefaultRenderer(new ToolTipRenderer(renderer));
    }

    /**
	* Sets the tooltip text for a column in the header. Will use the column name to find the corresponding column.
	* Note: {@link #enableToolTipsForHeader(JTable)} must be called on the table for this call to work.
	* @throws IllegalArgumentException if table does not contain any column of the given name.
	*/
    public static void setToolTipForHeader(JTable table, String columnName, String tooltip) {
        TableColumnModel model = table.getColumnModel();
        for (int column = 0; column < model.getColumnCount(); column++) {
            // Matches the column identifier, not the displayed header value; the first match wins.
            if (Misc.same(columnName, model.getColumn(column).getIdentifier())) {
                setToolTipForHeader(table, column, tooltip);
                return;
            }
        }
        throw new IllegalArgumentException("unknown column: " + columnName);
    }

    /**
	* Sets the tooltip text for a column in the header
	* Note: {@link #enableToolTipsForHeader(JTable)} must be called on the table for this call to work.
	*/
    public static void setToolTipForHeader(JTable table, int columnIndex, String tooltip) {
        TableColumn column = table.getTableHeader().getColumnModel().getColumn(columnIndex);
        // Wraps the header's current default renderer with a fixed tooltip for this column only.
        TableCellRenderer renderer = table.getTableHeader().getDefaultRenderer();
        column.setHeaderRenderer(new ToolTipRenderer(renderer, tooltip));
    }

    /**
	* Enables rendering and editing of a percent field. Column values
	* will be assumed to be double values.  Editing will allow only
	* valid values.  <code>Locale.getDefault()</code> is used as a default.
	*/
    public static void editColumnAsPercent(JTable table, int column) {
        editColumnAsPercent(table, column, Locale.getDefault());
    }

    /**
	* Enables rendering and editing of a percent field. Column values
	* will be assumed to be double values.  Editing will allow only
	* valid values.
	*/
    public static void editColumnAsPercent(JTable table, int column, Locale l) {
        NumberFormat displayFormat = null;
        displayFormat = NumberFormat.getPercentInstance(l);
        // Percent format multiplies by 100: 0.12345 shows as 12.3% in an English locale.
        displayFormat.setMaximumFractionDigits(1);
        // display the values as percents.
        FormattedCellRenderer renderer = new FormattedCellRenderer(displayFormat, false, JLabel.RIGHT);
        table.getColumnModel().getColumn(column).setCellRenderer(renderer);
        // The editor's PercentFormat is built without the given locale.
        table.getColumnModel().getColumn(column).setCellEditor(new FormattedCellEditor(new PercentFormat()));
    }

    /**
	* Configures a cell editor to select all text after editing starts.
	* <code>column</code> must point to a table column with editor set.
	* Otherwise an exception is thrown.
	* @throws NullPointerException if the column has no editor configured.
	*/
    public static void wrapEditorToSelectAll(JTable table, int column) {
        TableColumn c = table.getColumnModel().getColumn(column);
        TableCellEditor editor = c.getCellEditor();
        if (editor == null) {
            // Thrown explicitly so a missing editor fails here rather than inside the wrapper.
            throw new NullPointerException("no editor configured for given table column");
        }
        c.setCellEditor(TableUtils.selectAllTableCellEditor(editor));
    }

    /**
	* Wraps a <tt>TableCellEditor</tt> to select all text of a
	* table cell when editing begins. Will return a new editor that
	* adds the "select-all-on-focus" behavior to the original editor.
	*/
    public static TableCellEditor selectAllTableCellEditor(final TableCellEditor editor) {
        final SelectAllOnFocusGain fl = new SelectAllOnFocusGain();
        return new TableCellEditor() {

            @Override
            public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
                Component c = editor.getTableCellEditorComponent(table, value, isSelected, row, column);
                // One focus listener is shared by every editor component. Removing it before
                // adding keeps a reused component from collecting duplicates.
                c.removeFocusListener(fl);
                c.addFocusListener(fl);
                if (c instanceof JTextComponent) {
                    ((JTextComponent) c).selectAll();
                }
                return c;
            }

            @Override
            public void addCellEditorListener(CellEditorListener l) {
                editor.addCellEditorListener(l);
            }

            @Override
            public void cancelCellEditing() {
                editor.cancelCellEditing();
            }

            @Override
            public Object getCellEditorValue() {
                return editor.getCellEditorValue();
            }

            @Override
            public boolean isCellEditable(EventObject ev) {
                return editor.isCellEditable(ev);
            }

            @Override
            public void removeCellEditorListener(CellEditorListener l) {
                editor.removeCellEditorListener(l);
            }

            @Override
            public boolean shouldSelectCell(EventObject ev) {
                return editor.shouldSelectCell(ev);
            }

            @Override
            public boolean stopCellEditing() {
                return editor.stopCellEditing();
            }
        };
    }

    /**
	* Makes all columns large enough to display their header and all entries.
	* @param table - the table
	*/
    public static void adjustColumnWidths(JTable table) {
        adjustColumnWidths(-1, table);
    }

    /**
	* Makes the given columns large enough to display their header and entries.
	* @param maxRowsToConsider - the number of rows to inspect; negative for all rows
	* @param table - the table
	* @param columnToAdjust - the columns to be affected; all columns if none are given
	*/
    public static void adjustColumnWidths(int maxRowsToConsider, JTable table, int... columnToAdjust) {
        // Extra pixels added to each measured width.
        int margin = 5;
        TableModel model = table.getModel();
        // Negative means all rows; larger counts are clamped, so 100 on a 20-row table becomes 20.
        if (maxRowsToConsider < 0) {
            maxRowsToConsider = model.getRowCount();
        }
        maxRowsToConsider = Math.min(maxRowsToConsider, model.getRowCount());
        TableColumnModel cmodel = table.getColumnModel();
        // headerRenderer helps gives us preferred widths when dealing with the
        // header.
        TableCellRenderer headerRenderer = table.getTableHeader().getDefaultRenderer();
        for (int c = 0; c < cmodel.getColumnCount(); c++) {
            boolean flag = false;
            // skip some columns
            if (columnToAdjust.length > 0) {
                flag = true;
                for (int i = 0; i < columnToAdjust.length; i++) {
                    if (c == columnToAdjust[i]) {
                        flag = false;
                        break;
                    }
                }
            }
            if (flag) {
                continue;
            }
            int width = 0;
            TableColumn column = cmodel.getColumn(c);
            Component comp = headerRenderer.getTableCellRendererComponent(table, column.getHeaderValue(), false, false, 0, 0);
            // compare the maximal size so far with the size of the header
            width = Math.max(width, comp.getPreferredSize().width);
            // now check for the biggest size in that column
            for (int r = 0; r < maxRowsToConsider; r++) {
                try {
                    // A renderer or model that throws for one cell only drops that cell from the
                    // measurement.
                    comp = table.getCellRenderer(r, c).getTableCellRendererComponent(table, model.getValueAt(r, c), false, false, r, c);
                    width = Math.max(width, comp.getPreferredSize().width);
                    // Only set inside the row loop, so when no rows are considered the column
                    // keeps its old width. Otherwise the width is the widest of header and cells
                    // plus the margin: a 40 px header and a 62 px widest cell give 67.
                    column.setPreferredWidth(width + margin);
                } catch (Exception ignore) {
                }
            }
        }
    }

    /**
	* Gets the component that contains the given table model.
	* The model must have previously been displayed within a Table.
	* @return the parent of the first listening component (or that component itself if it has no parent);
	*        null if no listener is a component.
	*/
    public static Component getComponentFor(AbstractTableModel model) {
        // JTable registers itself as a model listener, so this usually finds the table and returns
        // its parent, such as the enclosing viewport.
        for (TableModelListener listener : model.getListeners(TableModelListener.class)) {
            if (listener instanceof Component) {
                Component c = (Component) listener;
                if (c.getParent() != null) {
                    return c.getParent();
                }
                return c;
            }
        }
        return null;
    }

    /**
	* Gets a read-only (immutable) view on the given table model.
	*/
    public static TableModelWrapper readOnly(TableModel model) {
        TableModelWrapper wrapper = new TableModelWrapper(model);
        wrapper.setReadOnly(true);
        return wrapper;
    }

    /**
	* Turns the given row in the table model into a map.
	*/
    public static HashMap<String, Object> rowToMap(TableModel model, int row) {
        HashMap<String, Object> map = new HashMap<String, Object>();
        for (int column = 0; column < model.getColumnCount(); column++) {
            // Duplicate column names keep only the last column's value.
            map.put(model.getColumnName(column), model.getValueAt(row, column));
        }
        return map;
    }

    /**
	* Makes a rendered table from the given property map.
	*/
    public static JTable makePropertiesTable(Map<?, ?> properties) {
        return makePropertiesTable(properties, "key", "value");
    }

    /**
	* Makes a rendered table from the given property map.
	*/
    public static JTable makePropertiesTable(Map<?, ?> properties, String keyHeader, String valueHeader) {
        TableModel model = makeTableModel(properties, keyHeader, valueHeader);
        JTable table = new JTable(model);
        // The table's model becomes the sortable wrapper, not the model built above.
        makeSortable(table);
        return table;
    }

    public static DefaultTableModel makeTableModel(Map<?, ?> map) {
        return makeTableModel(map, "key", "value");
    }

    public static DefaultTableModel makeTableModel(Map<?, ?> map, String keyHeader, String valueHeader) {
        Vector<String> header = new Vector<String>();
        header.add(keyHeader);
        header.add(valueHeader);
        Vector<Vector<?>> values = new Vector<Vector<?>>();
        // Rows follow the map's iteration order.
        Iterator<?> e = map.keySet().iterator();
        while (e.hasNext()) {
            Vector<Object> v = new Vector<Object>(2);
            v.add(e.next());
            v.add(map.get(v.get(0)));
            values.add(v);
        }
        return new DefaultTableModel(values, header) {

            private static final long serialVersionUID = 0L;

            @Override
            public boolean isCellEditable(int row, int column) {
                // Every cell of this model is read-only.
                return false;
            }
        };
    }

    /**
	* Removes the first header mouse listener that was installed on the table by this class.
	* @return true if it was found; false otherwise
	*/
    public static boolean removeSortableListener(JTable table) {
        for (MouseListener l : table.getTableHeader().getMouseListeners()) {
            // Identifies its own listeners by class-name prefix, since the anonymous listeners
            // here are named after TableUtils. The listener added by makeColumnWithAdjustable
            // matches too, and only the first match is removed.
            if (l.getClass().getName().startsWith(TableUtils.class.getName())) {
                table.getTableHeader().removeMouseListener(l);
                return true;
            }
        }
        return false;
    }

    /**
	* Makes columns of input table sortable through column header clicks.
	* Sets the <code>SortableTableModel</code> on the table.
	*/
    public static SortableTableModel makeSortable(JTable table, Comparator<?>... comp) {
        return makeSortable(table, Arrays.asList(comp));
    }

    /**
	* Makes columns of input table sortable through column header clicks.
	* Sets the <code>SortableTableModel</code> on the table.
	*/
    public static SortableTableModel makeSortable(JTable table, List<Comparator<?>> comp) {
        // wrap model in sortable implementation
        final SortableTableModel model = new SortableTableModel(table.getModel(), comp);
        // The table now holds the wrapper; callers reading table.getModel() get the sortable
        // model.
        table.setModel(model);
        MouseAdapter headerMouseListener = new MouseAdapter() {

            @Override
            public void mouseClicked(MouseEvent ev) {
                // see which column header is clicked (column & mouse index are different when a column is moved)
                int viewColumn = table.getColumnModel().getColumnIndexAtX(ev.getX());
                int column = table.convertColumnIndexToModel(viewColumn);
                // not click on header : ignore
                if (ev.getClickCount() == 1 && column != -1) {
                    // find row selects in table and convert them to original table
                    int[] selected = table.getSelectedRows();
                    // Selected view rows are mapped with getOriginalRow before sorting and back
                    // with getRowPosition afterwards, so the same entries stay selected after the
                    // reorder.
                    for (int i = 0; i < selected.length; i++) {
                        selected[i] = model.getOriginalRow(selected[i]);
                    }
                    // toggle sorting of clicked column
                    model.toggleSorting(column);
                    // determine new index of rows in table
                    handleSelection(selected);
                }
            }

            void handleSelection(int[] selected) {
                // add selection for sorted rows
                ListSelectionModel selection = table.getSelectionModel();
                selection.clearSelection();
                for (int i = 0; i < selected.length; i++) {
                    // Overwrites the array in place; each row is added as its own one-row
                    // interval.
                    selected[i] = model.getRowPosition(selected[i]);
                    selection.addSelectionInterval(selected[i], selected[i]);
                }
            }

            // The popup trigger is checked on both press and release because platforms differ on
            // which event is the trigger.
            @Override
            public void mouseReleased(MouseEvent e) {
                popup(e);
            }

            @Override
            public void mousePressed(MouseEvent e) {
                popup(e);
            }

            void popup(MouseEvent e) {
                if (!e.isPopupTrigger()) {
                    return;
                }
                e.consume();
                JPopupMenu menu = new JPopupMenu();
                MyAbstractAction action = new MyAbstractAction("reset sorting") {

                    private static final long serialVersionUID = 1L;

                    @Override
                    protected void performAction(ActionEvent ev, Component parent) throws Exception {
                        // queue this action on the event dispatch thread
                        Runnable r = new Runnable() {

                            @Override
                            public void run() {
                                // add selection for sorted rows
                                int[] selected = table.getSelectedRows();
                                for (int i = 0; i < selected.length; i++) {
                                    selected[i] = model.getOriginalRow(selected[i]);
                                }
                                model.sortByColumn(SortableTableModel.NO_COLUMN, false);
                                handleSelection(selected);
                                table.repaint();
                            }
                        };
                        // Deferred onto the event dispatch thread so the reset and reselection run
                        // after the menu action returns.
                        SwingUtilities.invokeLater(r);
                    }
                };
                menu.add(action);
                menu.show(e.getComponent(), e.getX(), e.getY());
            }
        };
        table.getTableHeader().addMouseListener(headerMouseListener);
        return model;
    }

    public static void makeColumnWithAdjustable(JTable table) {
        table.getTableHeader().addMouseListener(new MouseAdapter() {

            @Override
            public void mouseClicked(MouseEvent ev) {
                // react only to double clicks
                if (ev.getClickCount() != 2) return;
                // A click outside any column gives -1. No column matches -1, so nothing is
                // adjusted.
                int column = table.columnAtPoint(ev.getPoint());
                adjustColumnWidths(-1, table, column);
            }
        });
    }

    /**
	* Makes sure that the height of each table rows is adjusted to the
	* rendered components for all cells within that row.
	* @return the <code>TableModelListener</code> that has been added.
	 */
    public static TableModelListener addRowHeightAdjuster(final JTable table) {
        TableModelListener listener = new TableModelListener() {

            @Override
            public void tableChanged(final TableModelEvent ev) {
                // Deferred because AbstractTableModel notifies listeners added later first, so
                // this one would run before the table's own listener has updated. A whole-table
                // change reports a last row of Integer.MAX_VALUE and a header row of -1;
                // adjustRowHeights clamps both.
                SwingUtilities.invokeLater(new Runnable() {

                    @Override
                    public void run() {
                        adjustRowHeights(table, ev.getFirstRow(), ev.getLastRow());
                    }
                });
            }
        };
        // Listens on the model current now; a later model replacement on the table is not
        // followed.
        table.getModel().addTableModelListener(listener);
        return listener;
    }

    public static JPanel fitToPanel(final JTable table, boolean showHeader) {
        // use a JPanel to make sure that the header is shown, even if
        // the table header is not visible
        final JPanel panel = new JPanel(new BorderLayout());
        if (showHeader) {
            // A component has only one parent, so this takes the header out of any scroll pane it
            // was shown in.
            panel.add(table.getTableHeader(), BorderLayout.NORTH);
        }
        panel.add(table);
        // adjust the table if panel changes
        panel.addComponentListener(new ComponentAdapter() {

            @Override
            public void componentResized(ComponentEvent ev) {
                int rows = table.getRowCount();
                // Splits the current height evenly: 300 px over 7 rows gives 42 px each, leaving 6
                // px unused. A result of 0 is skipped because row heights must be positive.
                int h = rows > 0 ? table.getHeight() / rows : 0;
                if (h > 0) {
                    table.setRowHeight(h);
                }
            }
        });
        // adjust the table if rows/columns change
        table.getModel().addTableModelListener(new TableModelListener() {

            @Override
            public void tableChanged(TableModelEvent ev) {
                int rows = table.getRowCount();
                int h = rows > 0 ? table.getHeight() / rows : 0;
                if (h > 0) {
                    table.setRowHeight(h);
                }
            }
        });
        // adjust the table right away initially
        int rows = table.getRowCount();
        // Before the table is laid out its height is 0, so this does nothing until the first
        // resize.
        int h = rows > 0 ? table.getHeight() / rows : 0;
        if (h > 0) {
            table.setRowHeight(h);
        }
        return panel;
    }

    /**
	* Gets the maximal height in pixels that a row should have when using all the column renderering capabilities
	* of the table to get an optimal view.
	* Warning: This method does not handle column spacing (spacing between cells).
	*/
    public static int getMaxPreferredRowHeight(JTable table) {
        // An empty table gives an end row of -1, so the loop does not run and 0 is returned.
        return getMaxPreferredRowHeight(table, 0, table.getRowCount() - 1);
    }

    public static int getMaxPreferredRowHeight(JTable table, int beginRow, int endRow) {
        if (beginRow < 0) {
            beginRow = 0;
        }
        int height = 0;
        // The end row is clamped to the row count; an empty range yields 0.
        for (int row = beginRow; row <= endRow && row < table.getRowCount(); row++) {
            for (int column = 0; column < table.getColumnCount(); column++) {
                Component c = table.getCellRenderer(row, column).getTableCellRendererComponent(table, table.getValueAt(row, column), false, false, row, column);
                height = Math.max(c.getPreferredSize().height, height);
            }
        }
        return height;
    }

    /**
	* Adjusts the preferred height of all rows in a table.
	* Warning: This method does not handle column spacing (spacing between cells).
	*/
    public static void adjustRowHeights(JTable table) {
        adjustRowHeights(table, 0, table.getRowCount() - 1);
    }

    /**
	* Adjusts the height of the rows between beginRow and endRow.
	* Warning: This method does not handle column spacing (spacing between cells).
	*/
    public static void adjustRowHeights(JTable table, int beginRow, int endRow) {
        if (beginRow < 0) {
            beginRow = 0;
        }
        for (int row = beginRow; row <= endRow && row < table.getRowCount(); row++) {
            int height = 0;
            for (int column = 0; column < table.getColumnCount(); column++) {
                // The value comes from model indices, while the renderer is looked up by view
                // indices.
                int realColumn = table.convertColumnIndexToModel(column);
                int realRow = table.convertRowIndexToModel(row);
                Component c = table.getCellRenderer(row, column).getTableCellRendererComponent(table, table.getModel().getValueAt(realRow, realColumn), false, false, row, column);
                height = Math.max(c.getPreferredSize().height, height);
            }
            // Skips resizing rows whose height is unchanged.
            if (height != table.getRowHeight(row)) {
                table.setRowHeight(row, height);
            }
        }
    }

    /**
	* Scrolls the viewport of the table to make the given row visible.
	*/
    public static void scrollToRow(JTable table, int row) {
        // Scrolls to the row's first column, so the view also moves horizontally to column 0.
        table.scrollRectToVisible(table.getCellRect(row, 0, true));
    }

    public static void enableEditAction(JTable table, final ActionListener al, String actionName) {
        // turn ActionListener into action if not already one
        final Action action = al instanceof Action ? (Action) al : new AbstractAction() {

            private static final long serialVersionUID = 1L;

            @Override
            public void actionPerformed(ActionEvent ev) {
                al.actionPerformed(ev);
            }
        };
        // support the keyboard enter key action
        InputMap inputMap = table.getInputMap(JTable.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        // Uses the same input map as JTable's default Enter binding, so this replaces that binding
        // for the table.
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), actionName);
        ActionMap actionMap = table.getActionMap();
        actionMap.put(actionName, action);
        // support the mouse double-click action
        table.addMouseListener(new MouseAdapter() {

            @Override
            public void mouseClicked(MouseEvent ev) {
                // catch only double clicks
                if (ev.getClickCount() != 2) {
                    return;
                }
                // only the primary mouse button is supported
                if (ev.getButton() != MouseEvent.BUTTON1) {
                    return;
                }
                // The synthesized event carries actionName as command but keeps the mouse event's
                // ID and modifiers.
                al.actionPerformed(new ActionEvent(ev.getSource(), ev.getID(), actionName, ev.getWhen(), ev.getModifiers()));
            }
        });
    }

    /**
	* Creates a new JTable that will use the full viewport space.
	* Hence, the table cells will be expanded to the complete component space.
	* Works by overriding <code>getScrollableTracksViewportHeight()</code>.
	*/
    public static JTable createStretchedTable() {
        return new JTable() {

            private static final long serialVersionUID = 3483976398463014613L;

            @Override
            public boolean getScrollableTracksViewportHeight() {
                // Stretching only applies inside a viewport.
                Container viewport = getParent();
                if (!(viewport instanceof JViewport)) {
                    return false;
                }
                // Fills the viewport while the content is shorter than it; taller content scrolls
                // normally.
                return getPreferredSize().height < viewport.getHeight();
            }
        };
    }

    /**
	* Creates a new JTable that will use the full viewport space.
	* Hence, the table cells will be expanded to the complete component space.
	* Works by overriding <code>getScrollableTracksViewportHeight()</code>.
	* @param model the data model for the table; can be null in which case an empty
	* DefaultTableModel appears.
	*/
    public static JTable createStretchedTable(TableModel model) {
        return new JTable(model) {

            private static final long serialVersionUID = 3483976398463014613L;

            @Override
            public boolean getScrollableTracksViewportHeight() {
                Container viewport = getParent();
                if (!(viewport instanceof JViewport)) {
                    return false;
                }
                // Same rule as the no-argument variant: fills the viewport only while the content
                // is shorter.
                return getPreferredSize().height < viewport.getHeight();
            }
        };
    }

    /**
	* Gets the column index for a given column name.
	* @return -1 if the column cannot be found.
	*/
    public static int getColumn(TableModel model, String columnName) {
        for (int c = 0; c < model.getColumnCount(); c++) {
            // Exact, case-sensitive match on the first column with that name; a null column name
            // throws NullPointerException.
            if (model.getColumnName(c).equals(columnName)) {
                return c;
            }
        }
        return -1;
    }

    /**
	* Copies the data from one table model to another
	*/
    public static void copy(TableModel source, TableModel target) {
        // Rectangle(width, height): width is the column count and height the row count, starting
        // at (0, 0).
        copy(source, new Rectangle(source.getColumnCount(), source.getRowCount()), target, new Point(0, 0));
    }

    /**
	* Copies values (rectangular) from a source table model to a target model
	* @param source - the source model
	* @param sourceRegion - the region of the source model to be copied
	* @param target - the target model to which "source" need to be copied
	* @param targetBegin - the (x,y) point within the target model to which the copying should begin
	*/
    public static void copy(TableModel source, Rectangle sourceRegion, TableModel target, Point targetBegin) {
        // x and width address columns, y and height rows. The region is clipped to the source, and
        // cells falling past the target's end are skipped. For example, region (x=1, y=2, w=3,
        // h=2) with targetBegin (0, 5) copies source rows 2–3, columns 1–3 into target rows 5–6,
        // columns 0–2. No lower bound is checked on the target offsets.
        for (int srow = sourceRegion.y; srow < sourceRegion.height + sourceRegion.y && srow < source.getRowCount(); srow++) {
            int trow = targetBegin.y + (srow - sourceRegion.y);
            if (trow >= target.getRowCount()) {
                continue;
            }
            for (int scolumn = sourceRegion.x; scolumn < sourceRegion.width + sourceRegion.x && scolumn < source.getColumnCount(); scolumn++) {
                int tcolumn = targetBegin.x + (scolumn - sourceRegion.x);
                if (tcolumn >= target.getColumnCount()) {
                    continue;
                }
                Object value = source.getValueAt(srow, scolumn);
                target.setValueAt(value, trow, tcolumn);
            }
        }
    }

    /**
	* Counts the values of columns.
	*/
    public static CounterMap<Object> count(TableModel model, String... columns) {
        int[] c = new int[columns.length];
        for (int i = 0; i < c.length; i++) {
            // Unknown names yield -1, which is passed on unchanged.
            c[i] = TableUtils.getColumn(model, columns[i]);
        }
        return count(model, c);
    }

    /**
	* Counts the values of columns.
	*/
    public static CounterMap<Object> count(TableModel model, int... columns) {
        CounterMap<Object> map = new CounterMap<Object>();
        for (int row = 0; row < model.getRowCount(); row++) {
            for (int i = 0; i < columns.length; i++) {
                // All listed columns feed one map, so a value in two columns, or a column listed
                // twice, is counted each time.
                map.add(model.getValueAt(row, columns[i]));
            }
        }
        return map;
    }

    /**
	* Gets a String array of all column names.
	*/
    public static String[] getColumnNames(TableModel model) {
        String[] columns = new String[model.getColumnCount()];
        for (int i = 0; i < columns.length; i++) {
            columns[i] = model.getColumnName(i);
        }
        return columns;
    }

    /**
	* Takes a JTable that is the viewport view of a <i>scrollPane</i>
	* with more columns than can fit into the scrollpane and splits
	* front columns into their own (fixed) JTable.
	*
	* @return the JTable that is associated with the viewport view
	*	after splitting the table.
	* @throws an IllegalArgumentException if <i>scrollPane</i> does not
	*	contain a JTable as its viewport.
	*/
    public static JTable fixColumns(JScrollPane scrollPane, final int fixedColumns) throws IllegalArgumentException {
        final JTable original;
        try {
            // A null view passes the cast and fails later at getColumnCount.
            original = (JTable) scrollPane.getViewport().getView();
        } catch (ClassCastException ex) {
            throw new IllegalArgumentException("expected a JTable as viewport; got: " + scrollPane.getViewport().getView());
        }
        // Zero or negative means no split; the original table is returned as is.
        if (fixedColumns < 1) {
            return original;
        }
        // At least one column must remain in the scrolling table.
        if (fixedColumns >= original.getColumnCount()) {
            throw new IllegalArgumentException("specified more fixed columns than available: " + fixedColumns);
        }
        final JTable fixed = new JTable();
        // Without this, a model structure change would rebuild the columns from the model and undo
        // the split. The fixed table gets the same setting below.
        original.setAutoCreateColumnsFromModel(false);
        // Keeps the fixed table on the same model and selection model when either is replaced on
        // the original.
        original.addPropertyChangeListener(new PropertyChangeListener() {

            @Override
            public void propertyChange(PropertyChangeEvent e) {
                if ("selectionModel".equals(e.getPropertyName())) {
                    fixed.setSelectionModel(original.getSelectionModel());
                }
                if ("model".equals(e.getPropertyName())) {
                    fixed.setModel(original.getModel());
                }
            }
        });
        fixed.setAutoCreateColumnsFromModel(false);
        fixed.setModel(original.getModel());
        // A shared selection model makes a row highlight in both tables together.
        fixed.setSelectionModel(original.getSelectionModel());
        // Keeps keyboard focus in the scrolling table.
        fixed.setFocusable(false);
        for (int i = 0; i < fixedColumns; i++) {
            TableColumnModel columnModel = original.getColumnModel();
            // Always takes index 0 because each removal shifts the rest left. With fixedColumns =
            // 2, the first column moves, then the former second column.
            TableColumn column = columnModel.getColumn(0);
            columnModel.removeColumn(column);
            fixed.getColumnModel().addColumn(column);
        }
        // Sizes the row-header viewport to exactly the moved columns.
        fixed.setPreferredScrollableViewportSize(fixed.getPreferredSize());
        scrollPane.setRowHeaderView(fixed);
        // The corner shows the fixed columns' header so the headers line up.
        scrollPane.setCorner(ScrollPaneConstants.UPPER_LEFT_CORNER, fixed.getTableHeader());
        // Scrolling the row header is mirrored onto the main vertical scroll bar so both tables
        // stay on the same rows.
        scrollPane.getRowHeader().addChangeListener(new ChangeListener() {

            @Override
            public void stateChanged(ChangeEvent ev) {
                JViewport viewport = (JViewport) ev.getSource();
                scrollPane.getVerticalScrollBar().setValue(viewport.getViewPosition().y);
            }
        });
        // Returns the new row-header table.
        return fixed;
    }

    /**
	* Creates a sample table model of the required size that
	* can be used to experiment w/ table functionality
	*/
    public static DefaultTableModel createSampleModel(int rowCount) {
        DefaultTableModel model = new DefaultTableModel(new Object[] { "arabic", "roman" }, 0);
        for (int i = 0; i < rowCount; i++) {
            // Rows hold the numbers 1 to rowCount.
            model.addRow(new Object[] { Integer.valueOf(i + 1), new RomanNumber(i + 1) });
        }
        return model;
    }

    /**
	* Turns the table model into a string.
	*/
    public static String toString(TableModel model, boolean includeHeader) {
        return toString(model, includeHeader, "\t", "\n");
    }

    /**
	* Turns the table model into a string. Useful for cut/paste.
	*/
    public static String toString(TableModel model, boolean includeHeader, String columnDelimiter, String rowDelimiter) {
        StringBuilder sb = new StringBuilder();
        boolean first = true;
        if (includeHeader) {
            for (int c = 0; c < model.getColumnCount(); c++) {
                if (!first) {
                    sb.append(columnDelimiter);
                }
                sb.append(model.getColumnName(c));
                first = false;
            }
            sb.append(rowDelimiter);
        }
        for (int r = 0; r < model.getRowCount(); r++) {
            first = true;
            for (int c = 0; c < model.getColumnCount(); c++) {
                if (!first) {
                    sb.append(columnDelimiter);
                }
                // Null cells appear as "null"; delimiters inside values are not escaped.
                sb.append(model.getValueAt(r, c));
                first = false;
            }
            sb.append(rowDelimiter);
        }
        return sb.toString();
    }

    /**
	* Gets the currently selected rows in the given table as a new table model.
	* The rows will be returned in the same sorting order as in the given model.
	*/
    public static FilteredTableModel getSelectedRowsAsModel(JTable table) {
        // The selection is captured now; later selection changes do not affect the returned model.
        final int[] selection = table.getSelectedRows();
        TableModel model = table.getModel();
        Filter<TableRow> filter = new Filter<TableRow>() {

            @Override
            public boolean accept(TableRow entry) {
                for (int srow : selection) {
                    if (srow == entry.getPositionInModel()) {
                        return true;
                    }
                }
                return false;
            }
        };
        return new FilteredTableModel(model, filter);
    }

    /**
	* Gets the unique values in a single column.
	*/
    public static HashSet<Object> getColumnValues(TableModel model, int column) {
        HashSet<Object> set = new HashSet<Object>();
        for (int r = 0; r < model.getRowCount(); r++) {
            // Distinctness follows equals and hashCode; null counts as one value.
            set.add(model.getValueAt(r, column));
        }
        return set;
    }
}
