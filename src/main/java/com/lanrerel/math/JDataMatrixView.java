/*
 * Shows a DataMatrix of any number of axes as nested Swing tabs and tables, displaying one
 * DataPoint value type. redraw rebuilds the whole component: a status label with the matrix total
 * at the bottom, and in the center whatever createPanel returns. createPanel recurses one axis per
 * tab level until one or two axes remain, then builds a table of Cell objects. Each Cell keeps a
 * full axis path and reads its number from the matrix when asked, so repainted tables show current
 * values. Edits go from a table model's setValueAt to editCellValue, which calls the edit handler
 * and then the change listeners.
 */
package com.lanrerel.math;

import com.lanrerel.Warning;
import com.lanrerel.util.Handler;
import com.lanrerel.util.Misc;
import com.lanrerel.util.Sets;
import com.lanrerel.util.UniversalComparator;
import com.lanrerel.util.ValueRetriever;
import com.lanrerel.util.gui.EditableComponent;
import com.lanrerel.util.gui.LayoutOption;
import com.lanrerel.util.gui.Menus;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.io.IOException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumnModel;

public class JDataMatrixView extends JComponent implements ValueRetriever<DataMatrix<?>>, EditableComponent {
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * Table value whose number is looked up on demand: getRelevantValue finds the DataPoint at
	 * path in the view's matrix and reads the view's value type, giving null when no point exists,
	 * which toString shows as n/a.
	 */
	public static class Cell implements ValueRetriever<Number> {
		
		private final JDataMatrixView view;
		
		private final Object[] path;
		
		/**
		 * The table models set this right before calling editCellValue, so the edit handler reads
		 * the user's raw input here.
		 */
		public Object editValue;
		
		public Cell(JDataMatrixView view, Object[] path) {
			this.view = view;
			this.path = path;
		}

		public JDataMatrixView getView() {
			return view;
		}

		public Object[] getPath() {
			return path;
		}

		@Override
		public Number getRelevantValue() {
			DataPoint dp = view.matrix.getDataPoint(path);
			return dp == null ? null:dp.getValue(view.type);
		}
		
		@Override
		public String toString() {
			Number value = getRelevantValue();
			return value == null ? "n/a":value.toString();
		}
		
	}
	
	private final DataMatrix<?> matrix;
	
	private final String[] axisNames;
	
	private final DataPoint.ValueType type;

	/**
	 * Shown by createPanel as a label when no axis is left to lay out.
	 */
	private final String naValue = "n/a";
	
	private TableCellRenderer renderer;
	
	private TableCellEditor editor;
	
	/**
	 * Called by layoutTable on every table built, after the Cell editor is set, so it can adjust
	 * each table.
	 */
	private Handler<JTable, ? extends RuntimeException> tableHandler;
	
	private final JLabel statusLabel = new JLabel();
	
	private boolean editable;
	
	/**
	 * Receives every edited Cell; while it is null, editCellValue throws
	 * UnsupportedOperationException.
	 */
	private Handler<Cell, ?> cellEditValueHandler;
	
	private ArrayList<ChangeListener> listeners = new ArrayList<ChangeListener>();
	
	private LayoutOption layoutOption;
	
	public JDataMatrixView(DataMatrix<?> matrix, DataPoint.ValueType type, String... axisNames) {
		this(matrix, type, null, axisNames);
	}
	
	public JDataMatrixView(DataMatrix<?> matrix, DataPoint.ValueType type, TableCellRenderer renderer, String... axisNames) {
		this(matrix, type, renderer, null, axisNames);
	}
	
	public JDataMatrixView(DataMatrix<?> matrix ,DataPoint.ValueType type, TableCellRenderer renderer, TableCellEditor editor, String ... axisNames) {
		this(matrix, type, renderer, editor, null, axisNames);
	}
	
	/**
	 * Null or empty axisNames fall back to the matrix's own axis names. redraw runs last, after
	 * renderer, editor and layoutOption are stored, so the first build already uses them.
	 */
	public JDataMatrixView(DataMatrix<?> matrix ,DataPoint.ValueType type, 
			TableCellRenderer renderer, TableCellEditor editor, LayoutOption layoutOption, String ... axisNames) {
		this.matrix = matrix;
		this.type = type;
		if (axisNames == null || axisNames.length == 0)
			axisNames = matrix.getAxisNames();
		this.axisNames = axisNames;
		setLayout(new BorderLayout());
		this.renderer = renderer;
		this.editor = editor;
		this.layoutOption = layoutOption;
		redraw();
	}
	
	public JLabel getStatusLabel() {
		return statusLabel;
	}
	
	public String getNaValue() {
		return naValue;
	}

	public DataMatrix<?> getMatrix() {
		return matrix;
	}

	@Override
	public DataMatrix<?> getRelevantValue() throws IOException {
		return getMatrix();
	}
	
	public TableCellRenderer getRenderer() {
		return renderer;
	}
	
	public synchronized void setRenderer(TableCellRenderer renderer) {
		this.renderer = renderer;
		redraw();
	}
	
	public LayoutOption getLayoutOption() {
		return layoutOption;
	}

	public synchronized void setLayoutOption(LayoutOption layoutOption) {
		this.layoutOption = layoutOption;
		redraw();
	}

	@Override
	public final synchronized boolean isEditable() {
		return editable;
	}
	
	@Override
	public synchronized void setEditable(boolean editable) {
		this.editable = editable;
	}
	
	public Handler<Cell, ?> getCellEditValueHandler() {
		return cellEditValueHandler;
	}
	
	public synchronized void setCellEditValueHandler(Handler<Cell, ?> handler) {
		this.cellEditValueHandler = handler;
	}
	
	public TableCellEditor getEditor() {
		return editor;
	}
	
	public synchronized void setEditor(TableCellEditor editor) {
		this.editor = editor;
		redraw();
	}
	
	/**
	 * Selects the tab matching each leading element of path, stepping into a nested tabbed pane
	 * whenever the chosen tab holds one. The last two elements are skipped because they name a
	 * table column and row, not tabs, so paths shorter than 3 do nothing. Component 1 is the
	 * center panel, since redraw adds the status label first. An element with no matching tab
	 * leaves the same pane to be searched for the next element.
	 */
	public void setVisiblePath(List<?> path) throws IllegalArgumentException {
		if (path.size() < 3) return;
		JTabbedPane tp = (JTabbedPane) getComponent(1);
		for (int i=0; i<path.size()-2; i++) {
			Object element = path.get(i);
			for (int t=0; t<tp.getTabCount(); t++)
				if (Misc.same(tp.getTitleAt(t), element)) {
					tp.setSelectedIndex(t);
					if (tp.getComponentAt(t) instanceof JTabbedPane)
						tp = (JTabbedPane) tp.getComponentAt(t);
					break;
				}
		}
	}
	
	/**
	 * removeAll drops the previous panels before new ones are built. The total is cut to an int,
	 * so 12.7 shows as 12, and a missing total shows 0.
	 */
	@Warning("be aware when overriding: this is called by the constructor")
	public synchronized void redraw() {
		removeAll();
		System.gc();
		
		int total = 0;
		DataPoint dp = matrix.getTotal();
		if (dp != null)
			total = dp.getValue(type).intValue();
		statusLabel.setText("total " + type.toString().toLowerCase() + ": " + total);
		add(statusLabel, BorderLayout.SOUTH);
		
		// The path list is shared by the whole recursion: each level appends a value and removes
		// it again, so it is empty once more when this returns.
		add(createPanel(axisNames, new ArrayList<Object>()));
		revalidate();
	}

	/**
	 * path holds the axis values already fixed by the enclosing tabs, and the remaining axis count
	 * picks the shape: 0 gives an n/a label, 1 a two-column list table, 2 a cross table, more a
	 * tabbed pane with one tab per value of the next axis, built by recursion. Every branch leaves
	 * path as it found it, because callers reuse the same list.
	 */
	JComponent createPanel(String[] axisNames, ArrayList<Object> path) {
		if (axisNames.length - path.size() <= 0)
				return new JLabel(getNaValue());
			
		// Values of the axis at index path.size(), sorted so that tab, row and column order is the
		// same on every redraw.
		ArrayList<Object> values = new ArrayList<Object>(Sets.asList(matrix.getAxisValues(path.size())));
		Collections.sort(values, UniversalComparator.getDefaultInstance());
		if (axisNames.length - path.size() == 1) {
			String[] columns = new String[] {axisNames[path.size()], type.toString()};
			DefaultTableModel model = new DefaultTableModel() {
				private static final long serialVersionUID = 1L;
				@Override
				public boolean isCellEditable(int row, int column) {
					// Column 0 holds axis labels and never edits; the other columns follow the
					// view's editable flag at the moment Swing asks, so setEditable takes effect
					// without a redraw.
					if (column == 0) return false;
					return JDataMatrixView.this.isEditable();
				}
				@Override
				public Class<?> getColumnClass(int columnIndex) {
					if (columnIndex == 0)
						return super.getColumnClass(columnIndex);
					// Reporting Cell.class makes the editor that layoutTable registers for
					// Cell.class apply to value columns; without a renderer, the cells show
					// Cell.toString.
					return Cell.class;
				}
				@Override
				public void setValueAt(Object aValue, int row, int column) {
					// The cell object stays in the model: the input is stored in editValue, and
					// any change to the matrix is left to the handler reached through
					// editCellValue.
					Cell cell = (Cell)getValueAt(row, column);
					cell.editValue = aValue;
					editCellValue(cell);
				}
			};
			model.setColumnIdentifiers(columns);
			for (Object value : values) {
				path.add(value);
				// toArray copies the current path, so each Cell keeps its own path after the
				// shared list is trimmed back.
				model.addRow(new Object[] {value, new Cell(this, path.toArray())});
				path.remove(path.size()-1);
			}
			JTable table = new JTable(model);
			if (renderer != null)
					table.getColumnModel().getColumn(1).setCellRenderer(renderer);
			layoutTable(table);
			return Menus.resizePreferred(new JScrollPane(table), 1.0, 0.5);
		} else if (axisNames.length - path.size() == 2) {
			DefaultTableModel model = new DefaultTableModel() {
				private static final long serialVersionUID = 1L;
				@Override
				public boolean isCellEditable(int row, int column) {
					if (column == 0) return false;
					return JDataMatrixView.this.isEditable();
				}
				@Override
				public Class<?> getColumnClass(int columnIndex) {
					if (columnIndex == 0)
						return super.getColumnClass(columnIndex);
					return Cell.class;
				}
				@Override
				public void setValueAt(Object aValue, int row, int column) {
					Cell cell = (Cell)getValueAt(row, column);
					cell.editValue = aValue;
					editCellValue(cell);
				}
			};
			// The corner header names the last axis and then the one before it, taken from the
			// matrix parser. It is inserted at index 0 only so the identifiers line up with the
			// label column, then removed so values holds data columns alone. With axes a, b, c and
			// path [x], the columns are values of b, the rows values of c, and each cell path is
			// [x, b value, c value].
			values.add(0, matrix.getParser().getAxisName(axisNames.length-1) + " / " + matrix.getParser().getAxisName(axisNames.length-2));
			model.setColumnIdentifiers(values.toArray());
			values.remove(0);
			List<Object> rowValues = new ArrayList<Object>(Sets.asList(matrix.getAxisValues(axisNames.length-1))); 
			Collections.sort(rowValues, UniversalComparator.getDefaultInstance());
			for (Object rowValue : rowValues) {
				Vector<Object> row = new Vector<Object>();
				row.add(rowValue);
				for (Object column : values) {
					// The column value is pushed before the row value, matching the axis order of
					// the path.
					path.add(column);
					path.add(rowValue);
					row.add(new Cell(this, path.toArray()));
					path.remove(path.size()-1);
					path.remove(path.size()-1);
				}
				model.addRow(row);
			}
			JTable table = new JTable(model);
			// Here layoutTable runs before renderers are assigned, so when renderer is non-null it
			// replaces any renderer the table handler set on value columns.
			layoutTable(table);
			if (renderer != null) {
				TableColumnModel cmodel = table.getColumnModel();
				// Starts at 1 so the row label column keeps the default renderer.
				for (int c=1; c<cmodel.getColumnCount(); c++)
					table.getColumnModel().getColumn(c).setCellRenderer(renderer);
			}
			return Menus.resizePreferred(new JScrollPane(table), 1.0, 0.5);
		} else {
			JTabbedPane tp = new JTabbedPane();
			for (Object value : values) {
				path.add(value);
				tp.add(String.valueOf(value), createPanel(axisNames, path));
				path.remove(path.size()-1);
			}
			// With path restored, path.size() is this level's axis index, so the border names the
			// axis whose values title the tabs.
			tp.setBorder(BorderFactory.createTitledBorder(matrix.getParser().getAxisName(path.size())));
			return tp;
		}
	}
	
	/**
	 * A RuntimeException from the handler is rethrown as is and any other exception is wrapped in
	 * one. Listeners run only after the handler returns normally, each with a new ChangeEvent
	 * whose source is the Cell. They are read from a copied array, so they can add or remove
	 * listeners while being notified.
	 */
	public synchronized void editCellValue(Cell cell)  {
		if (cellEditValueHandler != null) {
			try {
				cellEditValueHandler.handle(this, cell);
			} catch (RuntimeException ex) {
				throw ex;
			} catch (Exception ex) {
				throw new RuntimeException(ex);
			}
			for (ChangeListener listener : getChangeListeners())
				listener.stateChanged(new ChangeEvent(cell));
		} else
			throw new UnsupportedOperationException();
	}
	
	public Handler<JTable, ? extends RuntimeException> getTableHandler() {
		return tableHandler;
	}

	public synchronized void setTableHandler(Handler<JTable, ? extends RuntimeException> tableHandler) {
		this.tableHandler = tableHandler;
		redraw();
	}
	
	public synchronized ChangeListener[] getChangeListeners() {
		return listeners.toArray(new ChangeListener[listeners.size()]);
	}
	
	public synchronized boolean addChangeListener(ChangeListener listener) {
		return listeners.add(listener);
	}
	
	public synchronized boolean removeChangeListener(ChangeListener listener) {
		return listeners.remove(listener);
	}
	
	/**
	 * Registers the current editor for every Cell column, then lets the table handler make further
	 * changes.
	 */
	protected synchronized void layoutTable(JTable table) {
		table.setDefaultEditor(Cell.class, getEditor());
		if (tableHandler != null)
			tableHandler.handle(this, table);
	}
	
	/**
	 * Shows each Cell as a share of the matrix total: a value of 25 with a total of 200 renders as
	 * 12.5% (25) in an English locale, with at most two fraction digits. A missing cell value
	 * counts as 0, and a missing or zero total gives n/a.
	 */
	public static TableCellRenderer getPercentRenderer(final JDataMatrixView view) {
		DefaultTableCellRenderer renderer = new DefaultTableCellRenderer() {
			private static final long serialVersionUID = 1L;
			final NumberFormat pformat = NumberFormat.getPercentInstance();
			{
				pformat.setMaximumFractionDigits(2);
			}
			@Override
			public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
				DataPoint dp = view.getMatrix().getTotal();
				// The total is read again on every paint, so the shares follow changes to the
				// matrix.
				Number total = dp == null ? Integer.valueOf(0):dp.getValue(view.type);
				Number number = ((Cell)value).getRelevantValue();
				number = number == null ? Integer.valueOf(0):number;
				if (total == null || total.doubleValue() == 0)
					value = "n/a";
				else {
					double n = number.doubleValue() / total.doubleValue();
					StringBuilder sb = new StringBuilder(pformat.format(n));
					sb.append(" (" + number + ")");
					value = sb.toString();
				}
				JLabel label = (JLabel) super.getTableCellRendererComponent(table, value.toString(), isSelected, hasFocus, row, column);
				label.setBackground(Color.lightGray);
				return label;
			}
		};
		return renderer;
	}
	
}
