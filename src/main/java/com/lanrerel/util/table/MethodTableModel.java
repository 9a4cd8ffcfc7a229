/*
 * Builds a table model from a list of T objects by resolving each requested name into one of two
 * parallel arrays, methods or fields, so every column is backed by exactly one getter or one field
 * after a successful refreshAll. Reads, column names, column classes, editability and writes all
 * branch on whether methods[column] is set. Getter columns are written through a setter name
 * derived from the getter's name, and field columns are written directly. Editability is decided
 * by a global read-only flag, a set of read-only column indices and a set of read-only display
 * names. Most public accessors synchronize on the model.
 */
package com.lanrerel.util.table;

import com.lanrerel.Debug;
import com.lanrerel.util.Misc;
import com.lanrerel.util.Strings;
import com.lanrerel.util.logging.Level;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;

/**
 * Table model with one column per name. Each column reads a public, no-argument, non-void instance
 * method of T, or else a field declared on T or a public field it inherits. Each row holds one
 * element.
 */
public class MethodTableModel<T> extends AbstractObjectTableModel<T> {
	private static final long serialVersionUID = 1986553433579778631L;

	/**
	 * Type that every column name is resolved against and whose public methods are searched for
	 * setters.
	 */
	private Class<T> classType;
	/**
	 * Parallel to fields and indexed by column: methods[c] is non-null for getter columns,
	 * otherwise fields[c] backs the column.
	 */
	private Method[] methods;
	private Field[] fields;
	private boolean readOnly;
	/**
	 * Compared in isColumnEditable with the display names from TableUtils.getColumnNames, not with
	 * the raw method or field names.
	 */
	private HashSet<String> readOnlyNames = new HashSet<String>();
	private HashSet<Integer> readOnlyIndices = new HashSet<Integer>();
	
	/**
	 * When true, setAccessible(true) is called before each reflective read, and the flag is passed
	 * to Misc.invoke for setter calls.
	 */
	private boolean ensureAccessibility;

	public MethodTableModel(Class<T> classType, String ... methodNames) {
		this(classType, new ArrayList<T>(), methodNames);
	}

	public MethodTableModel(Class<T> classType, Collection<? extends T> col, String ... methodNames)
			throws IllegalArgumentException {
		this.classType = classType;
		// refreshAll both resolves the columns and loads the rows, so classType has to be assigned
		// before this call.
		refreshAll(col, methodNames);
	}

	/**
	 * Builds a throwaway model over every allFrom name and keeps the columns it reports as
	 * editable, returning the method name for getter columns and the field name otherwise.
	 * Example: a type with getName/setName and getId yields only "getName".
	 */
	public static <T> String[] allEditableFrom(Class<T> type) {
		ArrayList<String> list = new ArrayList<String>();
		MethodTableModel<T> model = new MethodTableModel<T>(type, allFrom(type).toArray(
				new String[0]));
		for(int column = 0; column < model.getColumnCount(); column++) {
			if(!model.isColumnEditable(column)) 
				continue;
			Method m = model.methods[column];
			if(m != null) list.add(m.getName());
			else list.add(model.fields[column].getName());
		}
		return list.toArray(new String[list.size()]);
	}
	
	/**
	 * Collects public instance no-argument non-void getters named get* or is*, except getClass,
	 * and skips repeated names. It then adds public instance fields that no getter already covers,
	 * so a field "name" is skipped when getName exists.
	 */
	public static ArrayList<String> allFrom(Class<?> type) {
		ArrayList<String> list = new ArrayList<String>();
		for(Method m : type.getMethods()) {
			if(!Modifier.isPublic(m.getModifiers()))
				continue;
			if(Modifier.isStatic(m.getModifiers()))
				continue;
			if(m.getParameterTypes().length != 0)
				continue;
			if(m.getReturnType().equals(void.class))
				continue;
			if (m.getName().equals("getClass"))
				continue;
			if(!m.getName().startsWith("get") && !m.getName().startsWith("is")) {
				continue;
			}
			if(list.contains(m.getName()))
				continue;
			list.add(m.getName());
		}
		for (Field f : type.getFields()) {
			if(!Modifier.isPublic(f.getModifiers()))
				continue;
			if(Modifier.isStatic(f.getModifiers()))
				continue;
			String name = f.getName();
			// Example: a field "active" is skipped when isActive was already collected.
			if(list.contains("is" + Strings.capitalizeFirst(name)))
				continue;
			if(list.contains("get" + Strings.capitalizeFirst(name)))
				continue;
			if(list.contains(name)) 
				continue;
			list.add(name);
		}
		
		// ensure at least two columns
		if (list.size() < 2)
			list.add("toString");
		
		return list;
	}

	public Class<T> getModelClass() {
		return classType;
	}
	
	public boolean isEnsureAccessibility() {
		return ensureAccessibility;
	}

	public synchronized void setEnsureAccessibility(boolean ensureAccessibility) {
		this.ensureAccessibility = ensureAccessibility;
	}

	/**
	 * Returns the Method for a getter column or the Field for a field column; both are
	 * AccessibleObject.
	 */
	public synchronized AccessibleObject getRepresentationFor(int column) {
		Method m = methods[column];
		if(m != null)
			return m;
		return fields[column];
	}
	
	/**
	 * Null or empty names mean every name from allFrom. A name is first tried as a public method.
	 * If that method is void, takes parameters or is static, the name is retried as a field
	 * declared on classType itself, then as a public field, inherited ones included. A name
	 * matching neither throws IllegalArgumentException.
	 */
	public synchronized void refreshAll(Collection<? extends T> col, String... methodNames)
			throws IllegalArgumentException {
		if(methodNames == null || methodNames.length == 0)
			methodNames = allFrom(classType).toArray(new String[0]);
		methods = new Method[methodNames.length];
		fields = new Field[methodNames.length];
		for(int i = 0; i < methodNames.length; i++)
			try {
				// getMethod only finds public methods, inherited ones included. A name without a
				// get/is prefix, such as "size", is accepted here as long as it takes no arguments
				// and returns a value.
				Method m = classType.getMethod(methodNames[i]);
				// Throwing NoSuchMethodException sends rejected methods into the same field
				// fallback as names with no public method.
				if(m.getReturnType().equals(void.class))
					throw new NoSuchMethodException();
				if(m.getParameterTypes().length != 0)
					throw new NoSuchMethodException();
				if (Modifier.isStatic(m.getModifiers()))
					throw new NoSuchMethodException();
				methods[i] = m;
			} catch (NoSuchMethodException ex) {
				try {
					// getDeclaredField finds fields of any visibility but only on classType
					// itself, so private fields resolve here and may need ensureAccessibility to
					// be read.
					fields[i] = classType.getDeclaredField(methodNames[i]);
				} catch (SecurityException exx) {
					throw new IllegalArgumentException(exx);
				} catch (NoSuchFieldException exx) {
					try {
						fields[i] = classType.getField(methodNames[i]);
					} catch (SecurityException exxx) {
						throw new IllegalArgumentException(exxx);
					} catch (NoSuchFieldException exxx) {
						throw new IllegalArgumentException(exxx);
					}
				}
			}
		// The new column layout is announced before the rows are replaced through the inherited
		// setRowValues.
		fireTableStructureChanged();
		setRowValues(col);
	}

	public synchronized int getColumnCount() {
		return methods.length;
	}

	/**
	 * Invokes the getter on the row object or reads the field. Reflective failures are rethrown as
	 * RuntimeException, and an exception thrown by the getter arrives wrapped in an
	 * InvocationTargetException.
	 */
	public synchronized Object getValueAt(int row, int column) {
		T t = getRowValue(row);
		Method m = methods[column];
		if(m != null)
			try {
				if (ensureAccessibility)
					m.setAccessible(true);
				return m.invoke(t);
			} catch (InvocationTargetException ex) {
				throw new RuntimeException(ex);
			} catch (IllegalAccessException ex) {
				throw new RuntimeException(ex);
			}
		else
			try {
				// Fields declared on classType may be non-public, so reading them can
				// need ensureAccessibility.
				if (ensureAccessibility)
					fields[column].setAccessible(true);
				return fields[column].get(t);
			} catch (IllegalAccessException ex) {
				throw new RuntimeException(ex);
			}
	}

	public synchronized boolean isReadOnly() {
		return readOnly;
	}

	public synchronized void setReadOnly(boolean readOnly) {
		this.readOnly = readOnly;
	}

	/**
	 * Replaces the previous index set, so calling it with no arguments clears every read-only
	 * index.
	 */
	public synchronized void setReadOnlyColumns(int... columnIndex) {
		readOnlyIndices.clear();
		for(int c : columnIndex)
			readOnlyIndices.add(c);
	}

	public synchronized void setReadOnlyColumns(String... columnNames) {
		readOnlyNames.clear();
		for(String c : columnNames)
			readOnlyNames.add(c);
	}

	public boolean isCellEditable(int row, int column) {
		return isColumnEditable(column);
	}
	
	/**
	 * Checks the global flag, then the indices, then the names. A getter column is editable only
	 * if classType has a public one-argument void method with the derived setter name. A field
	 * column is editable only if the field is public and not final. Example: getPrice needs a
	 * setPrice method, while a column backed by "size" has no setter name and is never editable.
	 */
	public boolean isColumnEditable(int column) {
		if(readOnly)
			return false;
		if(readOnlyIndices.contains(column))
			return false;
		// The isEmpty test avoids building every column name when no read-only names are set.
		if(!readOnlyNames.isEmpty() && readOnlyNames.contains(TableUtils.getColumnNames(this)[column]))
			return false;

		if(methods[column] != null) {
			String mstr = getSetterMethodName(column);
			if(mstr == null)
				return false;
			// The parameter type is not compared, so any single-argument void method with that
			// name counts.
			for(Method m : classType.getMethods()) {
				if(m.getParameterTypes().length != 1)
					continue;
				if(m.getReturnType().equals(void.class) && m.getName().equals(mstr))
					return true;
			}
		} else {
			Field field = fields[column];
			int mod = field.getModifiers();
			if(Modifier.isFinal(mod))
				return false;
			// A non-public declared field stays non-editable even when ensureAccessibility is on.
			if(!Modifier.isPublic(mod))
				return false;
			return true;
		}
		return false;
	}

	/**
	 * A non-null entry in the inherited columnNames wins. Otherwise a get or is prefix is stripped
	 * only when an uppercase letter follows: getPrice gives "Price", isOpen gives "Open", and
	 * "getaway" or "get" stays as it is.
	 */
	public String getColumnName(int column) {
		String name = columnNames.get(column);
		if(name != null)
			return name;

		Method m = methods[column];
		if(m != null) {
			name = methods[column].getName();
			if(name.startsWith("get") && name.length() > 3 && Character.isUpperCase(name.charAt(3)))
				name = name.substring(3);
			else if(name.startsWith("is") && name.length() > 2 && Character.isUpperCase(name.charAt(2))) {
				name = name.substring(2);
			}
			return name;
		} else {
			return fields[column].getName();
		}
	}
	
	/**
	 * Boxes primitive types so JTable picks the renderers and editors for wrapper classes, for
	 * example int gives Integer.class. Reference types with no superclass, such as interfaces, are
	 * reported as Object.
	 */
	public Class<?> getColumnClass(int column) {
		Method m = methods[column];
		Class<?> c = null;
		if(m != null)
			c = methods[column].getReturnType();
		else
			c = fields[column].getType();
		
		if(!c.isPrimitive()) {
			if(c.getSuperclass() == null)
				c = Object.class;
			return c;
		}

		if(c.equals(Boolean.TYPE))
			return Boolean.class;
		if(c.equals(Character.TYPE))
			return Character.class;
		if(c.equals(Byte.TYPE))
			return Byte.class;
		if(c.equals(Short.TYPE))
			return Short.class;
		if(c.equals(Integer.TYPE))
			return Integer.class;
		if(c.equals(Long.TYPE))
			return Long.class;
		if(c.equals(Float.TYPE))
			return Float.class;
		if(c.equals(Double.TYPE))
			return Double.class;
		if(c.equals(Void.TYPE))
			throw new RuntimeException("void not a valid return value");
		
		return super.getColumnClass(column);
	}

	/**
	 * Getter columns are written through the derived setter by Misc.invoke. A
	 * NoSuchMethodException is only logged as a warning, while other reflective failures are
	 * rethrown. Each successful write fires a cell update for that row and column.
	 */
	public synchronized void setValueAt(Object value, int row, int column) {
		if(readOnly)
			return;
		T t = getRowValue(row);
		if(methods[column] != null) {
			String setterName = getSetterMethodName(column);
			// A getter without a get/is prefix has no setter name, so the value is dropped without
			// notice.
			if (setterName == null) {
				return;
			}
			try {
				Misc.invoke(t, ensureAccessibility, setterName, new Object[] { value });
				fireTableCellUpdated(row, column);
			} catch (NoSuchMethodException ex) {
				Debug.logger.log(this, Level.WARNING, ex, "method not applicable on value", value);
			} catch (InvocationTargetException ex) {
				throw new RuntimeException(ex);
			} catch (IllegalAccessException ex) {
				throw new RuntimeException(ex);
			}
		}
		else {
			try {
				// Field.set unboxes and widens the value as reflection allows; a value of an
				// incompatible type raises IllegalArgumentException.
				fields[column].set(t, value);
				fireTableCellUpdated(row, column);
			} catch (IllegalAccessException ex) {
				throw new RuntimeException(ex);
			}
		}
	}

	/**
	 * Returns null for field columns and for getters lacking a get/is prefix followed by an
	 * uppercase letter. Examples: getName gives setName, isActive gives setActive.
	 */
	public String getSetterMethodName(int column) {
		Method m = methods[column];
		if(m == null)
			return null;
		String name = m.getName();
		String setterName = null;
		if(name.startsWith("get") && name.length() > 3 && Character.isUpperCase(name.charAt(3))) {
			setterName = "set" + name.substring(3);
		}
		else if(name.startsWith("is") && name.length() > 2 && Character.isUpperCase(name.charAt(2))) {
			setterName = "set" + name.substring(2);
		}
		return setterName;
	}

}
