package com.lanrerel.util.table;

import com.lanrerel.util.AbstractIterator;
import com.lanrerel.util.ListRetriever;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.swing.table.AbstractTableModel;

/**
 * This class is a basic implementation of ObjectTableModel.
 *
 *
 *
 */
public abstract class AbstractObjectTableModel<T> extends AbstractTableModel
        implements ObjectTableModel<T>, ListRetriever<T>, Iterable<T> {

    private static final long serialVersionUID = 3818107455031521658L;
    /**
     * Backing rows. A table row index equals the index in this list, and every mutator fires the
     * matching table event.
     */
    private final List<T> list;
    protected final HashMap<Integer, String> columnNames =
            new HashMap<Integer, String>();
    protected final HashMap<Integer, Class<?>> columnTypes =
            new HashMap<Integer, Class<?>>();

    /**
     * Creates an empty table model
     */
    public AbstractObjectTableModel() {
        // The cast selects the Iterable constructor. Null there starts with an empty ArrayList.
        this((Iterable<T>) null);
    }

    @Override
    public void refreshContent() throws IOException {
        int n = getRowCount();
        if (n > 0) {
            this.fireTableRowsUpdated(0, n - 1);
        }
    }

    /**
     * Creates a new table model for the specified collection of elements
     *
     * @param elements the elements
     */
    public AbstractObjectTableModel(Iterable<T> elements) {
        this.list = elements == null ? new ArrayList<T>()
                : AbstractIterator.list(elements);
    }

    /**
     * Sets display column names.
     *
     * @param columnNames array of column names. Specify null for a column index
     * to use the default display name
     */
    public synchronized void setColumnNames(String... columnNames) {
        // Array index i sets column i. A null entry removes the override so the default name
        // applies again. Columns past the array end keep their names, and no range check is made
        // here.
        for (int i = 0; i < columnNames.length; i++) {
            String displayName = columnNames[i];
            if (displayName == null) {
                this.columnNames.remove(i);
            } else {
                this.columnNames.put(i, displayName);
            }
        }
    }

    /**
     * Sets the name of the specified column
     *
     * @param column the column
     * @param displayName the display name of this column
     *
     * @return the old display name of this column
     */
    public synchronized String setColumnName(int column, String displayName) {
        // Only existing columns are accepted. A null name makes getColumnName fall back to the
        // default.
        if (column >= 0 && column < this.getColumnCount()) {
            return this.columnNames.put(column, displayName);
        } else {
            throw new IllegalArgumentException(String.valueOf(column));
        }
    }

    @Override
    public String getColumnName(int column) {
        String name = this.columnNames.get(column);
        if (name != null) {
            return name;
        }

        // The AbstractTableModel default is spreadsheet-style letters: A, B, ..., Z, AA.
        return super.getColumnName(column);
    }

    /**
     * Sets an explicit column type for specific columns.
     *
     * @param classes the new classes to use
     */
    public synchronized void setColumnTypes(Class<?>... classes) {
        // Index i sets column i's type. A null entry removes the override, and no range check is
        // made.
        for (int i = 0; i < classes.length; i++) {
            Class<?> c = classes[i];
            if (c == null) {
                this.columnTypes.remove(i);
            } else {
                this.columnTypes.put(i, c);
            }
        }
    }

    /**
     * Sets an explicit type for the specified column to use.
     *
     * @param column the column
     * @param type the explicit type to use
     *
     * @return the old explicit type of this column or null if no explicit type
     * was set for this column before
     */
    public synchronized Class<?> setColumnType(int column, Class<?> type) {
        if (column >= 0 && column < this.getColumnCount()) {
            return this.columnTypes.put(column, type);
        } else {
            throw new IllegalArgumentException(String.valueOf(column));
        }
    }

    @Override
    public Class<?> getColumnClass(int column) {
        Class<?> type = this.columnTypes.get(column);
        if (type != null) {
            return type;
        }

        // The AbstractTableModel default is Object.class.
        return super.getColumnClass(column);
    }

    @Override
    public synchronized int getRowFor(T entry) {
        return this.list.indexOf(entry);
    }

    @Override
    public synchronized T getRowValue(int row) {
        return this.list.get(row);
    }

    /**
     * Clears all rows of this table model
     */
    public synchronized void clear() {
        int oldSize = this.list.size();
        this.list.clear();
        if (oldSize > 0) {
            fireTableRowsDeleted(0, oldSize - 1);
        }
    }

    /**
     * Sets the specified list of elements as the new elements of this model
     *
     * @param updatedList the new elements
     */
    @Override
    public synchronized void setRowValues(Iterable<? extends T> updatedList) {
        this.list.clear();
        if (updatedList != null) {
            this.list.addAll(AbstractIterator.list(updatedList));
        }
        fireTableDataChanged();
    }

    /**
     * Checks whether the specified element is part of this table model
     *
     * @param element the element
     *
     * @return true if the element was found in the elements of this table model
     * or false otherwise
     */
    public synchronized boolean contains(T element) {
        return this.list.contains(element);
    }

    /**
     * Adds a new object to this table model.
     *
     * @param element the element to add
     *
     * @return true if the element was successfully added
     */
    public synchronized boolean add(T element) {
        boolean flag = this.list.add(element);
        if (flag) {
            // The new element is always the last row, so a single-row insert event at size - 1 is
            // fired.
            int n = this.list.size() - 1;
            fireTableRowsInserted(n, n);
        }

        return flag;
    }

    /**
     * Adds a new object at the specified row into this table model
     *
     * @param row the row where to add this element
     * @param element the element to add
     *
     * @return true if the element was successfully added and false if the
     * element is already part of this table model
     */
    public synchronized boolean add(int row, T element) {
        // Unlike add(element), this refuses an element already present by equals. An out-of-range
        // row throws IndexOutOfBoundsException from the list.
        if (this.list.contains(element)) {
            return false;
        }

        this.list.add(row, element);
        fireTableRowsInserted(row, row);
        return true;
    }

    /**
     * Removes the specified object from this table model
     *
     * @param element the element to remove
     *
     * @return true if the element was successfully removed and false if the
     * element was not found in the elements of this table model
     */
    public synchronized boolean remove(T element) {
        // Only the first element equal to the given one is removed.
        int i = this.list.indexOf(element);
        if (i < 0) {
            return false;
        }

        remove(i);
        return true;
    }

    /**
     * Removes the elements in the specified row
     *
     * @param index the row
     *
     * @return the removed element
     */
    public synchronized T remove(int index) {
        T t = this.list.remove(index);
        this.fireTableRowsDeleted(index, index);
        return t;
    }

    @Override
    public synchronized int getRowCount() {
        return this.list.size();
    }

    /**
     * Returns the list of all elements in this table model
     *
     * @return the list of elements
     */
    public List<T> getList() {
        // Read-only view of the live rows. Later changes show through it, and writes through it
        // throw UnsupportedOperationException.
        return Collections.unmodifiableList(this.list);
    }

    @Override
    public Iterator<T> iterator() {
        return getList().iterator();
    }

    @Override
    public List<T> getRelevantList() throws IOException {
        return getList();
    }

    @Override
    public String getRelevantListDescription() {
        return "all rows";
    }

    /**
     * Moves the row at the specified position by one position down
     *
     * @param row the row to move
     *
     * @return true if the row was successfully moved or false if not
     */
    public synchronized boolean moveDown(int row) {
        if (row < 0) {
            return false;
        }
        // The last row cannot move down. With 5 rows, only rows 0 to 3 can.
        if (row >= this.list.size() - 1) {
            return false;
        }

        // Removing and reinserting one place lower swaps the row with the next one. For example,
        // row 2 of [a,b,c,d] gives [a,b,d,c].
        T element = this.list.remove(row);
        this.list.add(row + 1, element);

        // notify table model that the values changed at row and row+1
        fireTableRowsUpdated(row, row + 1);
        return true;
    }

    /**
     * Moves the row at the specified position by one position up
     *
     * @param row the row to move up
     *
     * @return true if the row was successfully moved up or false if not
     */
    public synchronized boolean moveUp(int row) {
        // Row 0 cannot move up. Valid rows are 1 to size - 1.
        if (row < 1) {
            return false;
        }
        if (row >= this.list.size()) {
            return false;
        }

        T element = this.list.remove(row);
        this.list.add(row - 1, element);

        // notify table model that the values changed at row-1 and row
        fireTableRowsUpdated(row - 1, row);
        return true;
    }

    /**
     * Swaps the two rows
     *
     * @param row1 the first row
     * @param row2 the second row
     *
     * @return true if the rows were successfully swapped and false if not
     */
    public synchronized boolean swap(int row1, int row2) {
        if (row1 < 0 || row2 < 0) {
            return false;
        }

        if (row1 >= this.list.size() || row2 >= this.list.size()) {
            return false;
        }

        // Swapping a row with itself is reported as no move.
        if (row1 == row2) {
            return false;
        }

        Collections.swap(this.list, row1, row2);

        // The event spans every row between the two. For example, swapping rows 1 and 4 updates
        // rows 1 to 4.
        fireTableRowsUpdated(Math.min(row1, row2), Math.max(row1, row2));

        return true;
    }
}
