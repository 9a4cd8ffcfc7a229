package com.lanrerel.util.table;

import com.lanrerel.util.Misc;
import com.lanrerel.util.PatternExtractor;
import java.util.AbstractMap.SimpleEntry;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/**
 * A table model in which pattern are extracted from objects stored in the rows
 * with so called pattern extractors.
 *
 * @param <T> The type of rows of this table model, i.e. the type of entries
 * stored in the table model.
 */
public class PatternTableModel<T> extends AbstractObjectTableModel<T> {

  private static final long serialVersionUID = 6891076394181168635L;
  /**
   * A list of pairs where each entry stores a column name together with a
   * pattern extractor for the column.
   */
  private final ArrayList<Map.Entry<String, PatternExtractor<? super T, ?>>> data;
  /**
   * The column types.
   */
  private final ArrayList<Class<?>> types;
  /**
   * A dictionary of names of methods to be invoked to allow editing of
   * column patterns. A setter method is indexed by the column name and the
   * dictionary provides the name of the corresponding method.
   */
  private final Hashtable<String, String> setterMethodNames;

  /**
   * Creates a new empty pattern table model.
   */
  public PatternTableModel() {
    this(null);
  }

  /**
   * Creates a new pattern table model with an initial list of entries.
   *
   * @param list The initial list of entries
   */
  public PatternTableModel(List<T> list) {
    super(list);
    // The data and types lists run in parallel: index i in both describes column i, so every add
    // and remove must change both lists together.
    data = new ArrayList<Map.Entry<String, PatternExtractor<? super T, ?>>>();
    types = new ArrayList<Class<?>>();
    setterMethodNames =
      new Hashtable<String, String>();
  }

  /**
   * Adds a new column with given name and pattern extractor. Values of the
   * column values are supposed to be of type {@code Object}.
   *
   * @param name The name of the column
   * @param pe The pattern extractor of the column
   */
  public synchronized void addColumn(String name, PatternExtractor<? super T, ?> pe) {
    addColumn(name, pe, Object.class);
  }

  /**
   * Adds a new column with given name and pattern extractor.
   *
   * @param name The name of the column.
   * @param pe The pattern extractor of the column
   * @param type The type of values of the column as returned by the pattern
   * extractor.
   */
  public synchronized <P> void addColumn(String name, PatternExtractor<? super T, P> pe, Class<? super P> type) {
    data.add(new SimpleEntry<String, PatternExtractor<? super T, ?>>(name, pe));
    // A null type falls back to Object, so getColumnClass never returns null for a column.
    types.add(type == null ? Object.class : type);
    // A structure event is needed because the column count changes, so listening views rebuild
    // their columns.
    fireTableStructureChanged();
  }

  /**
   * Adds a new column with given name and method name.
   *
   * @param name The name of the new column to be displayed
   * @param methodName The method name to represent the content of the column,
   * i.e. for each object in the column, this method will be invoked
   */
  public void addColumn(String name, String methodName) {
    addColumn(name, methodName, Object.class);
  }

  /**
   * Adds a new column with given name and method name.
   *
   * @param name The name of the new column to be displayed
   * @param methodName The method name to represent the content of the column,
   * i.e. for each object in the column, this method will be invoked
   * @param returnType The return type of the method which is provided to
   * the column.
   */
  public <R> void addColumn(String name, final String methodName, Class<R> returnType) {
    PatternExtractor<T, R> pe = new PatternExtractor<T, R>() {
      @Override
      public R extractPattern(T obj) {
        try {
          // extractPattern cannot throw checked exceptions, so they are wrapped; runtime
          // exceptions are rethrown as they are to avoid wrapping them twice.
          return (R) Misc.invoke(obj, methodName);
        } catch (RuntimeException ex) {
          throw ex;
        } catch (Exception ex) {
          throw new RuntimeException(ex);
        }
      }
    };
    addColumn(name, pe, returnType);
  }

  /**
   * Adds a new column with a given name and method name or field name. All
   * objects in the table model are sought for a method or field name matching
   * the string {@code methodOrFieldName}. If found, this method or field is
   * invoked for the respective object and the result is displayed in the
   * new column.
   *
   * @throws IllegalArgumentException If neither a suitable method nor a field
   * with the given name was found
   */
  public synchronized void addColumn(Class<T> entryType, String columnName,
    String methodOrFieldName, boolean ensureAccessibility)
    throws IllegalArgumentException {
    try {
      // Only no-argument methods are found, searching the class first and then its superclasses.
      Method method = findMethod(entryType, methodOrFieldName);
      // A void method yields no cell value, so it counts as missing and the field lookup below is
      // tried instead.
      if (method.getReturnType().equals(Void.TYPE)) {
        throw new NoSuchMethodException(methodOrFieldName);
      }

      // Without ensureAccessibility, a method whose accessible flag is not set is treated like a
      // missing one, which also leads to the field lookup.
      if (ensureAccessibility) {
        method.setAccessible(true);
      } else if (!method.isAccessible()) {
        throw new NoSuchMethodException(methodOrFieldName);
      }

      addColumn(columnName, method);
    } catch (SecurityException ex) {
      throw new RuntimeException(ex);
    } catch (NoSuchMethodException ex) {
      try {
        Field field = findField(entryType, methodOrFieldName);

        if (ensureAccessibility) {
          field.setAccessible(true);
        } else if (!field.isAccessible()) {
          throw new NoSuchFieldException(methodOrFieldName);
        }

        addColumn(columnName, field);
      } catch (SecurityException ex1) {
        throw new RuntimeException(ex1);
      } catch (NoSuchFieldException ex1) {
        // Only when neither a method nor a field fits does the caller get an
        // IllegalArgumentException, with the NoSuchFieldException as its cause.
        throw new IllegalArgumentException(ex1);
      }
    }
  }

  /**
   * Adds one more column to the table which is completed with the values
   * returned by invoking the specified method on each table row object.
   *
   * @param name The name of the new column
   * @param method The method to be represented in the new column
   * @throws NullPointerException
   * @throws IllegalArgumentException
   */
  public <R> void addColumn(String name, final Method method)
    throws IllegalArgumentException {
    // Primitive return types are boxed through convertType below, so a method returning int gives
    // an Integer column.
    Class<R> type = (Class<R>) method.getReturnType();
    if (type.equals(Void.TYPE)) {
      throw new IllegalArgumentException("method returns void: " + method);
    }

    // The extractor calls invoke with no arguments, so only methods without parameters can be
    // used.
    if (method.getParameterTypes().length != 0) {
      throw new IllegalArgumentException("method has parameters: " + method);
    }

    PatternExtractor<T, R> pe = new PatternExtractor<T, R>() {
      @Override
      public R extractPattern(T entry) {
        try {
          // If the method itself throws, the exception reaches the caller as the cause of an
          // InvocationTargetException inside the RuntimeException.
          return (R) method.invoke(entry);
        } catch (IllegalAccessException ex) {
          throw new RuntimeException(ex);
        } catch (InvocationTargetException ex) {
          throw new RuntimeException(ex);
        }
      }
    };

    addColumn(name, pe, convertType(type));
  }

  /**
   * Adds one more column to the table which is completed with the values
   * stored in a specified field in each object in the table.
   *
   * @param name The name of the column
   * @param field The field to be represented in the new column
   */
  public <R> void addColumn(String name, final Field field) {
    // For a primitive field, field.get returns the boxed value, which matches the wrapper type
    // from convertType.
    Class<R> type = (Class<R>) field.getType();
    PatternExtractor<T, R> pe = new PatternExtractor<T, R>() {
      @Override
      public R extractPattern(T entry) {
        try {
          return (R) field.get(entry);
        } catch (IllegalAccessException ex) {
          throw new RuntimeException(ex);
        }
      }
    };

    addColumn(name, pe, convertType(type));
  }

  /**
   * Removes a specified column from the table model. Any values set as pattern
   * extractor or setter for this column are lost.
   *
   * @param c Index of column to be removed.
   * @throws IndexOutOfBoundsException
   */
  public synchronized void removeColumn(int c) throws IndexOutOfBoundsException {
    // The name must be read before the entry is removed, because getColumnName looks it up in
    // data.
    String name = getColumnName(c);
    data.remove(c);
    types.remove(c);
    // Setters are keyed by column name, so this also drops the setter of any other column with the
    // same name.
    setterMethodNames.remove(name);
    fireTableStructureChanged();
  }

  /**
   * Removes a specified column from the table model. Any values set as type
   * or pattern extractor or setter for this column are lost.
   *
   * @param column The name of the column to be removed
   * @throws IndexOutOfBoundsException
   */
  public synchronized void removeColumn(String column) throws IndexOutOfBoundsException {
    // A negative index means no column has this name.
    int i = TableUtils.getColumn(this, column);
    if (i < 0) {
      throw new IndexOutOfBoundsException();
    }

    data.remove(i);
    types.remove(i);
    setterMethodNames.remove(column);
    fireTableStructureChanged();
  }

  /**
   * Converts a primitive type to its wrapper type.
   *
   * @param type The type to be converted
   * @return A type object for a wrapper class of the primitive type
   */
  static <R> Class<R> convertType(Class<R> type) {
    // Maps each primitive to its wrapper, for example int.class to Integer.class; every other
    // type, including void, is returned unchanged.
    if (type.equals(Integer.TYPE)) {
      return (Class<R>) Integer.class;
    } else if (type.equals(Boolean.TYPE)) {
      return (Class<R>) Boolean.class;
    } else if (type.equals(Short.TYPE)) {
      return (Class<R>) Short.class;
    } else if (type.equals(Float.TYPE)) {
      return (Class<R>) Float.class;
    } else if (type.equals(Double.TYPE)) {
      return (Class<R>) Double.class;
    } else if (type.equals(Long.TYPE)) {
      return (Class<R>) Long.class;
    } else if (type.equals(Byte.TYPE)) {
      return (Class<R>) Byte.class;
    } else if (type.equals(Character.TYPE)) {
      return (Class<R>) Character.class;
    }

    return type;
  }

  @Override
  public synchronized int getColumnCount() {
    return data.size();
  }

  @Override
  public synchronized Class<?> getColumnClass(int column) {
    return types.get(column);
  }

  @Override
  public synchronized Object getValueAt(int row, int column) {
    // The row object goes to the column's extractor as it is; a null row reaches the extractor as
    // null.
    T entry = getRowValue(row);
    PatternExtractor<? super T, ?> pe = data.get(column).getValue();
    return pe.extractPattern(entry);
  }

  @Override
  public String getColumnName(int column) {
    return data.get(column).getKey();
  }

  /**
   * Column names are fixed when a column is added, so renaming is rejected.
   */
  @Override
  public void setColumnNames(String... columnNamesGiven)
    throws UnsupportedOperationException {
    throw new UnsupportedOperationException();
  }

  @Override
  public String setColumnName(int column, String displayName)
    throws UnsupportedOperationException {
    throw new UnsupportedOperationException();
  }

  /**
   * Registers a name of a method to be invoked for the specified column, which
   * allows to set pattern wrapped by objects in this column.
   *
   * @param column The column name (which is used as identifier)
   * @param methodName The name of the method to be invoked for setting a value
   * of an object in this column.
   * @return The previous method name used for setting values of objects in this
   * column
   */
  public synchronized String setValueSetter(String column, String methodName) {
    // Keyed by column name, not index, so the setter stays attached when columns shift; returns
    // null if none was set before.
    return setterMethodNames.put(column, methodName);
  }

  @Override
  public boolean isCellEditable(int row, int column) {
    // A cell is editable only if a setter name is registered for its column's name.
    return setterMethodNames.get(getColumnName(column)) != null;
  }

  @Override
  public synchronized void setValueAt(Object value, int row, int column) {
    String methodName = setterMethodNames.get(getColumnName(column));
    if (methodName != null) {
      T obj = getRowValue(row);
      try {
        // The value is passed as the only argument; the update event is fired only if the call
        // succeeds.
        Misc.invoke(obj, methodName, value);
        fireTableCellUpdated(row, column);
      } catch (RuntimeException ex) {
        throw ex;
      } catch (Exception ex) {
        throw new RuntimeException(ex);
      }
    }
  }

  /**
   * Finds a field with a specified name in a given class. If no field with
   * this name is found the method searches in super classes recursively.
   *
   * @param type The type of the class
   * @param fieldName The name of the field
   * @return The field found with the specified name, never null
   * @throws SecurityException If a security manager, <i>s</i>, is present and
   * the caller's class loader is not the same as or an ancestor of the class
   * loader for the current class and invocation of s.checkPackageAccess() denies
   * access to the package of this class.
   * @throws java.lang.NoSuchFieldException If no field with given name was
   * found
   */
  public static Field findField(Class<?> type, String fieldName)
    throws SecurityException, NoSuchFieldException {
    if (type == null) {
      throw new NoSuchFieldException(fieldName);
    }

    try {
      return type.getDeclaredField(fieldName);
    } catch (NoSuchFieldException ex) {
      return findField(type.getSuperclass(), fieldName);
    }
  }

  /**
   * Finds a method with a specified name in a given type of a class or any
   * of its super classes.
   *
   * @param type The class to be searched
   * @param methodName The name of the method
   * @return The method found with the specified name, never null
   * @throws SecurityException If a security manager, <i>s</i>, is present and
   * the caller's class loader is not the same as or an ancestor of the class
   * loader for the current class and invocation of s.checkPackageAccess() denies
   * access to the package of this class.
   * @throws NoSuchMethodException If no method with given name was found
   */
  public static Method findMethod(Class<?> type, String methodName)
    throws SecurityException, NoSuchMethodException {
    if (type == null) {
      throw new NoSuchMethodException(methodName);
    }

    try {
      return type.getDeclaredMethod(methodName);
    } catch (NoSuchMethodException ex) {
      return findMethod(type.getSuperclass(), methodName);
    }
  }
}
