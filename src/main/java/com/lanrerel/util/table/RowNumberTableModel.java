package com.lanrerel.util.table;

import com.lanrerel.Warning;
import com.lanrerel.util.Wrapped;

import javax.swing.event.TableModelListener;
import javax.swing.table.TableModel;

/**
 * This class wraps a decorated table model to add row numbers in the first
 * column of displayed entries. The numbering is not at table level but depends
 * on the current order of rows, i.e. on the view model.
 */
public class RowNumberTableModel implements TableModel, Wrapped<TableModel> {

  /**
   * The wrapped table model of this table model.
   */
  private final TableModel model;
  /**
   * The title used for the column header.
   */
  protected String rowTitle;

  /**
   * The title of the number column defaults to "Pos"; subclasses may change the protected
   * rowTitle.
   */
  public RowNumberTableModel(TableModel model) {
    rowTitle = "Pos";
    this.model = model;
  }

  @Override
  public TableModel unwrap() {
    return model;
  }

  /**
   * A listener registered at the wrapped table model will receive table change
   * events identical to those received from the wrapped table model (none of
   * these event properties are generally translated).
   *
   * @param listener A table model listener
   */
  @Warning("the column in a change event is not translated")
  @Override
  public void addTableModelListener(TableModelListener listener) {
    // Listeners are attached directly to the wrapped model, so events carry its source and its
    // column indices, which are one less than the indices here.
    model.addTableModelListener(listener);
  }

  @Override
  public Class<?> getColumnClass(int columnIndex) {
    // Column 0 is added here; every other index is shifted by one, so column 3 here is column 2 of
    // the wrapped model.
    if (columnIndex == 0) {
      return Object.class;
    }

    return model.getColumnClass(columnIndex - 1);
  }

  @Override
  public int getColumnCount() {
    return model.getColumnCount() + 1;
  }

  @Override
  public String getColumnName(int columnIndex) {
    if (columnIndex == 0) {
      return rowTitle;
    } else {
      return model.getColumnName(columnIndex - 1);
    }
  }

  @Override
  public int getRowCount() {
    return model.getRowCount();
  }

  /**
   * Returns the number to be displayed for the entry in the row specified by
   * index. Numbering is not at table-level but at view-level, i.e. the current
   * row ordering, etc of the view model passed to this row number table model.
   *
   * @param row Row index of an entry
   * @return Number to be displayed in the first column in that row
   */
  protected Object getRowNumber(int row) {
    // Numbers start at one: row 0 shows 1, row 9 shows 10.
    return row + 1;
  }

  @Override
  public Object getValueAt(int rowIndex, int columnIndex) {
    if (columnIndex == 0) {
      return getRowNumber(rowIndex);
    }
    return model.getValueAt(rowIndex, columnIndex - 1);
  }

  @Override
  public boolean isCellEditable(int rowIndex, int columnIndex) {
    if (columnIndex == 0) {
      return false;
    }
    return model.isCellEditable(rowIndex, columnIndex - 1);
  }

  @Override
  public void removeTableModelListener(TableModelListener l) {
    model.removeTableModelListener(l);
  }

  @Override
  public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
    if (columnIndex == 0) {
      // The row number column is read-only, matching isCellEditable.
      throw new IllegalArgumentException();
    }

    model.setValueAt(aValue, rowIndex, columnIndex - 1);
  }
}
