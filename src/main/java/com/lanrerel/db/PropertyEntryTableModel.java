/*
 * Shows PropertyEntry objects as table rows, one column per name. refreshAll resolves each name
 * once: if the row class has a public method of that name taking no arguments, the column reads
 * through that method; otherwise it reads the property of that key. Column headers come from
 * columnNames when set. For method columns, a get or is prefix is stripped from the header. Edits
 * go through setProperty and apply only to columns marked editable. Both constructors call
 * refreshAll, so methods is set before any other call reads it.
 */
package com.lanrerel.db;

import com.lanrerel.util.table.AbstractObjectTableModel;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;

public class PropertyEntryTableModel<T extends PropertyEntry> extends AbstractObjectTableModel<T> {
	private static final long serialVersionUID = -1397081872222307186L;

	protected String[] methodOrPropertyNames;
	protected Class<T> type;
	protected Method[] methods;
	protected HashSet<Integer> editableColumns = new HashSet<Integer>();

	public PropertyEntryTableModel(Class<T> type, String... methodOrPropertyNames) {
		this(type, new ArrayList<T>(0), methodOrPropertyNames);
	}

	public PropertyEntryTableModel(Class<T> type, Collection<T> list, String... methodOrPropertyNames)
			throws IllegalArgumentException {
		refreshAll(type, list, methodOrPropertyNames);
	}

	public synchronized void refreshAll(Class<T> type, Collection<T> list, String... methodOrPropertyNames)
			throws IllegalArgumentException {
		if (type == null)
			throw new NullPointerException("type must not be null");
		this.type = type;

		// When no names are given and the list has entries, the columns become the first entry's
		// property keys. Keys that only later entries have get no column.
		if (methodOrPropertyNames.length < 1 && !list.isEmpty()) {
			T entry = list.iterator().next();
			methodOrPropertyNames = entry.getProperties().keySet().toArray(new String[0]);
		}
		this.methodOrPropertyNames = methodOrPropertyNames;

		methods = new Method[methodOrPropertyNames.length];
		for (int i = 0; i < methodOrPropertyNames.length; i++) {
			try {
				// getMethod with no parameter types matches only public methods that take no
				// arguments, inherited ones included. A name that matches no such method leaves a
				// null slot, which getValueAt and getColumnName treat as a property key.
				methods[i] = type.getMethod(methodOrPropertyNames[i]);
			} catch (NoSuchMethodException ex) {
				methods[i] = null;
			}
		}

		// fire table structure changed to notify listeners that the type of data in the columns changed
		fireTableStructureChanged();
		setRowValues(list);
	}

	@Override
	public int getColumnCount() {
		return methods.length;
	}

	@Override
	public Object getValueAt(int row, int column) {
		T entity = getRowValue(row);
		Method m = methods[column];
		if (m != null) {
			try {
				return m.invoke(entity);
			} catch (InvocationTargetException ex) {
				// An exception thrown inside the getter is wrapped unchecked, so one failing cell
				// fails the whole read.
				throw new RuntimeException(ex);
			} catch (IllegalAccessException ex) {
				throw new RuntimeException(ex);
			}
		}
		// This is the fallback for columns that did not resolve to a method.
		return entity.getProperty(methodOrPropertyNames[column]);
	}

	@Override
	public synchronized String getColumnName(int column) {
		String name = columnNames.get(column);
		if (name != null)
			return name;
		if (methods[column] == null)
			return methodOrPropertyNames[column];
		name = methods[column].getName();
		// For example, getTitle becomes Title and isActive becomes Active. A name like getter is
		// kept as is because the character after the prefix is lowercase.
		if (name.startsWith("get") && Character.isUpperCase(name.charAt(3)))
			name = name.substring(3);
		else if (name.startsWith("is") && Character.isUpperCase(name.charAt(2)))
			name = name.substring(2);
		return name;
	}

	@Override
	public synchronized void setValueAt(Object value, int row, int column) {
		if (!isCellEditable(row, column))
			return;
		String key = methodOrPropertyNames[column];
		T entry = getRowValue(row);
		// The column's name is always the property key here, even for a column that reads through
		// a method.
		entry.setProperty(key, value);
		fireTableCellUpdated(row, column);
	}

	@Override
	public synchronized boolean isCellEditable(int row, int column) {
		// Columns are read-only until setColumnEditable marks them.
		return editableColumns.contains(column);
	}

	public synchronized void setColumnEditable(int column, boolean flag) {
		if (flag)
			editableColumns.add(column);
		else
			editableColumns.remove(column);
	}
}
