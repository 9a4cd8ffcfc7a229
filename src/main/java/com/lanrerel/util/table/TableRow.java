/*
 * Captures one row of a TableModel as an array of column values plus the row's index in the model,
 * so it can be iterated, serialized and read after the model moves on. The model constructor
 * copies each cell at construction time; the varargs constructor keeps the array it is given.
 * readAsMap is a separate static helper that keys a row's values by column name.
 */
package com.lanrerel.util.table;

import com.lanrerel.util.AbstractIterator;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.swing.table.TableModel;

public class TableRow implements Iterable<Object>, Serializable {
	private static final long serialVersionUID = -3775692167320806368L;
    /**
     * Row index at capture time; nothing here updates it if the model's rows shift later.
     */
    int positionInModel;
    Object[] columns;

    public TableRow(TableModel model, int row) {
        this.positionInModel = row;
        columns = new Object[model.getColumnCount()];
        for(int column = 0; column < columns.length; column++) {
        	columns[column] = model.getValueAt(row, column);
        }
    }

    public TableRow(int positionInModel, Object... columns) {
        this.columns = columns;
        this.positionInModel = positionInModel;
    }

    public int getPositionInModel() {
        return positionInModel;
    }

	public Iterator<Object> iterator() {
		AbstractIterator<Object> ai = new AbstractIterator<Object>() {
			int i = 0;

			@Override
			protected Object getNextElement() throws Exception {
				return TableRow.this.columns[i++];
			}
		};
    	// Cells may hold null, so null elements are allowed.
    	ai.setAllowNull(true);

    	return ai;
	}

	/**
	 * @return the number of columns in this row.
	 */
	public int getColumnCount() {
		return columns.length;
	}

	/**
	 * @return the value at the given column.
	 * @throws ArrayIndexOutOfBoundsException
	 */
	public Object getValueAt(int column) throws ArrayIndexOutOfBoundsException {
		return columns[column];
	}
	
	/**
	 * @return the row as map, i.e. the keys are the columns names.
	 */
	public static Map<String, Object> readAsMap(TableModel model, int row) {
		return readAsMap(new HashMap<String, Object>(), model, row);
	}
	
	/**
	 * @return map - the given map.
	 */
	@SuppressWarnings("unchecked")
	public static Map<String, Object> readAsMap(Map<String, Object> map,
			TableModel model, int row) {
		@SuppressWarnings("rawtypes")
		Map raw = map;
		
		for(int c = 0; c < model.getColumnCount(); c++) {
			// Columns sharing a name overwrite each other: with two columns named "A", the map
			// ends with the later column's value.
			raw.put(model.getColumnName(c), model.getValueAt(row, c));
		}
		
		return map;
	}
}
