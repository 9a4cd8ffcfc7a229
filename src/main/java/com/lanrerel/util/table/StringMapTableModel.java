/*
 * Keeps a two-column key/value table in step with a string-to-string Hashtable. setProperties
 * rebuilds both from any map, turning keys and values into strings and ordering rows by the
 * default UniversalComparator. setProperty and removeKey change one entry and find its row by
 * scanning column 0. Only column 1 is editable, and edits made there are written back to the map
 * under that row's key.
 */
package com.lanrerel.util.table;

import com.lanrerel.util.UniversalComparator;
import com.lanrerel.util.gui.Menus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import javax.swing.table.DefaultTableModel;

public class StringMapTableModel extends DefaultTableModel {
	private static final long serialVersionUID = 2712267251032296467L;
	/**
	 * getProperties returns this same map, so changes made through it do not add, remove or update
	 * rows.
	 */
	final Hashtable<String, String> map = new Hashtable<String, String>();

	public StringMapTableModel() {
		this(new Properties());
	}

	public StringMapTableModel(String keyColumnName, String valueColumnName) {
		this(new Properties(), keyColumnName, valueColumnName);
	}

	public StringMapTableModel(Map<?, ?> map) {
		this(map, Menus.language().getString("key"), Menus.language().getString("value"));
	}

	public StringMapTableModel(Map<?, ?> map, String keyColumnName, String valueColumnName) {
		addColumn(keyColumnName);
		addColumn(valueColumnName);
		setProperties(map);
	}

	public Map<String, String> getProperties() {
		return map;
	}

	public synchronized void setProperties(Map<?, ?> props) {
		this.map.clear();
		for (Object key : props.keySet()) {
			Object value = props.get(key);
			// Entries with a null key or value are skipped, since a Hashtable throws on nulls.
			if (key == null || value == null)
				continue;
			this.map.put(key == null ? null : String.valueOf(key), value == null ? null
					: String.valueOf(value));
		}
		// Rows are removed one at a time so that the table is empty before it is refilled from the
		// map.
		while (getRowCount() > 0)
			removeRow(0);
		ArrayList<Object> list = new ArrayList<Object>();
		for (Iterator<String> iterator = this.map.keySet().iterator(); iterator.hasNext();) {
			Object key = iterator.next();
			list.add(key);
		}
		// Sorting the keys makes the row order independent of the Hashtable's iteration order.
		Collections.sort(list, UniversalComparator.getDefaultInstance());
		for (Object key : list)
			addRow(new Object[] { key, this.map.get(key) });

	}

	public synchronized void setProperty(String key, String value) {
		map.put(key, value);
		int row = getRow(key);
		// A new key is appended as the last row, not placed at its sorted position.
		if (row < 0)
			addRow(new Object[] { key, value });
		else {
			super.setValueAt(key, row, 0);
			super.setValueAt(value, row, 1);
		}
	}

	public synchronized void removeKey(String key) {
		map.remove(key);
		int row = getRow(key);
		if (row < 0)
			return;
		removeRow(row);
	}

	@Override
	public String getValueAt(int row, int column) {
		Object value = super.getValueAt(row, column);
		if (value == null)
			return null;
		return String.valueOf(value);
	}

	public Class<?> getColumnClass(int column) {
		return String.class;
	}

	public boolean isCellEditable(int row, int column) {
		return column == 1;
	}

	/**
	 * This is a linear search on column 0 that returns -1 when no row matches; key must not be
	 * null, or key.equals throws NullPointerException.
	 */
	public int getRow(String key) {
		for (int i = 0; i < getRowCount(); i++)
			if (key.equals(getValueAt(i, 0)))
				return i;

		return -1;
	}

	public void setValueAt(Object value, int row, int column) {
		assert column == 1;
		// The map key is taken from column 0 of the same row, and the value is turned into a
		// string before it is stored, so the map and the cell hold the same text.
		String key = getValueAt(row, 0);
		if (!(value instanceof String) && (value != null))
			value = String.valueOf(value);
		map.put(key, (String) value);
		super.setValueAt(value, row, column);
	}

}
