package com.lanrerel.util.table;

import com.lanrerel.util.gui.Menus;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;

/**
 * A table model which encapsulates an {@linkplain ObjectTableModel}
 * and provides one more column in which selection status of entries can be
 * specified.
 *
 * @param <T> The type of the objects
 */
public class SelectableObjectsTableModel<T> extends AbstractTableModel
  implements ObjectTableModel<T> {

  private static final long serialVersionUID = 1684061443770828019L;
  private final ObjectTableModel<T> model;
  private final HashSet<T> selected;
  private final Class<T> type;

  public SelectableObjectsTableModel(Class<T> type, String columnTitle,
    Collection<? extends T> items) {
    // The cast is unchecked; because of erasure, the array stays an Object array at runtime.
    this(type, columnTitle, (T[]) items.toArray());
  }

  public SelectableObjectsTableModel(Class<T> type, String columnTitle, T... items) {
    // Builds a one-column model that shows each item's toString, with nothing selected at first.
    this(type, createTableModel(type, columnTitle, items), Collections.<T>emptyList());
  }

  public SelectableObjectsTableModel(Class<T> type, ObjectTableModel<T> model,
    T... selectedItems) {
    this(type, model, Arrays.asList(selectedItems));
  }

  public SelectableObjectsTableModel(Class<T> type, ObjectTableModel<T> model,
    Collection<? extends T> selectedItems) {
    this.selected = new HashSet<T>();
    // Both type and model are required; a null selectedItems only means an empty selection.
    if (type == null || model == null) {
      throw new NullPointerException();
    }

    this.type = type;
    this.model = model;
    if (selectedItems != null) {
      selected.addAll(selectedItems);
    }

    // Events from the wrapped model are passed on, with column indices shifted by the selection
    // column.
    model.addTableModelListener(new TableModelListener() {
      @Override
      public void tableChanged(TableModelEvent ev) {
        int column = ev.getColumn();
        if (column != TableModelEvent.ALL_COLUMNS) {
          ev = new TableModelEvent(SelectableObjectsTableModel.this, ev.getFirstRow(),
            ev.getLastRow(), column + 1, ev.getType());
        }
        SelectableObjectsTableModel.this.fireTableChanged(ev);
      }
    });
  }

  private static <T> ObjectTableModel<T> createTableModel(Class<T> type, final String columnTitle,
    T... items) {
    // The items are copied into a new Vector, so later changes to the caller's array do not affect
    // the model.
    return new AbstractObjectTableModel<T>(new Vector<T>(Arrays.asList(items))) {
      private static final long serialVersionUID = 1L;

      @Override
      public int getColumnCount() {
        return 1;
      }

      @Override
      public Object getValueAt(int row, int column) {
        if (column != 0) {
          throw new IllegalArgumentException();
        }

        T t = getRowValue(row);
        // A null row shows an empty cell instead of throwing.
        return t == null ? null : t.toString();
      }

      @Override
      public String getColumnName(int column) {
        if (column != 0) {
          return super.getColumnName(column);
        }
        return columnTitle;
      }
    };
  }

  @Override
  public void refreshContent() throws IOException {
    model.refreshContent();
  }

  public Class<T> getType() {
    return this.type;
  }

  @Override
  public int getRowCount() {
    return model.getRowCount();
  }

  @Override
  public int getColumnCount() {
    return model.getColumnCount() + 1;
  }

  public void unselectAll() {
    // A null collection clears the selection.
    setSelectedObjects((Collection<? extends T>) null);
  }

  public synchronized void selectAll() {
    ArrayList<T> list = new ArrayList<T>();
    // This takes the rows present now; rows added later are not selected.
    for (int row = 0; row < model.getRowCount(); row++) {
      list.add(model.getRowValue(row));
    }

    setSelectedObjects(list);
  }

  /**
   * Sets the selection status for entries in the given collection. This will
   * un-select all objects currently selected but not part of the collection.
   *
   * @param toSelect The objects to be set to selection
   */
  public synchronized void setSelectedObjects(Collection<? extends T> toSelect) {
    // Selection is kept by object equality in a HashSet, not by row, so equal objects in different
    // rows share one status, and changing a selected object's hash code can lose it.
    selected.clear();
    if (toSelect != null) {
      selected.addAll(toSelect);
    }

    fireTableDataChanged();
  }

  /**
   * Sets the selection status for the given objects. This will
   * un-select all objects currently selected but not among the given ones.
   *
   * @param toSelect The objects to be set to selection
   */
  public synchronized void setSelectedObjects(T... toSelect) {
    selected.clear();

    if (toSelect != null) {
      for (int i = 0; i < toSelect.length; i++) {
        selected.add(toSelect[i]);
      }
    }

    fireTableDataChanged();
  }

  /**
   * Adds an object which will be part of selected objects
   *
   * @param element An object to be returned as selected object
   */
  public synchronized void addSelectedObject(T element) {
    // No change event is fired, so a view shows the new status only after its next table event.
    selected.add(element);
  }

  /**
   * Removes an object from the selected objects.
   *
   * @param element The object to be un-selected
   */
  public synchronized void removeSelectedObject(T element) {
    selected.remove(element);
  }

  /**
   * Sets the selection status in a specified row.
   *
   * @param row The row of which the selection status is to be set
   * @param s The new selection status
   */
  public synchronized void setRowSelection(int row, boolean s) {
    T element = model.getRowValue(row);
    if (s) {
      selected.add(element);
    } else {
      selected.remove(element);
    }
    // Column 0 is the selection column.
    fireTableCellUpdated(row, 0);
  }

  /**
   * Gets the set of selected objects.
   *
   * @return An unmodifiable view of the objects currently selected in the
   * table model
   */
  public synchronized Set<T> getSelectedItems() {
    // This is a live view: it reflects later selection changes and is not a snapshot.
    return Collections.unmodifiableSet(selected);
  }

  @Override
  public Object getValueAt(int row, int column) {
    T element = model.getRowValue(row);
    if (column == 0) {
      // Returns a Boolean, which matches the Boolean class reported for column 0.
      return selected.contains(element);
    }
    return model.getValueAt(row, column - 1);
  }

  @Override
  public void setValueAt(Object value, int row, int column) {
    if (column == 0) {
      T element = model.getRowValue(row);
      // The value must be a Boolean; null fails on unboxing and any other type fails the cast.
      if ((Boolean) value) {
        selected.add(element);
      } else {
        selected.remove(element);
      }
      this.fireTableChanged(new TableModelEvent(this, row, column));

    } else {
      model.setValueAt(value, row, column - 1);
    }
  }

  @Override
  public boolean isCellEditable(int row, int column) {
    if (column == 0) {
      return true;
    }
    return model.isCellEditable(row, column - 1);
  }

  @Override
  public String getColumnName(int column) {
    if (column == 0) {
      // The header text for the selection column comes from the localized resources.
      return Menus.language().getString("selected");
    }
    return model.getColumnName(column - 1);
  }

  @Override
  public Class<?> getColumnClass(int column) {
    if (column == 0) {
      return Boolean.class;
    }
    return model.getColumnClass(column - 1);
  }

  @Override
  public T getRowValue(int row) {
    return model.getRowValue(row);
  }

  @Override
  public int getRowFor(T entry) {
    return model.getRowFor(entry);
  }

  @Override
  public synchronized void setRowValues(Iterable<? extends T> updatedList)
    throws UnsupportedOperationException {
    model.setRowValues(updatedList);
  }
}
