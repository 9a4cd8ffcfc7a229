package com.lanrerel.sql;

import com.lanrerel.db.DBEntry;
import com.lanrerel.db.Database;
import com.lanrerel.db.DatabaseException;
import com.lanrerel.db.IDFactory;
import com.lanrerel.db.WrongDataException;
import com.lanrerel.util.Misc;
import com.lanrerel.util.Strings;

import java.lang.reflect.Method;
import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;

/**
 * Generic row mapper that calls setter/getter methods for the bean
 * properties registered via {@link #addBeanProperty(String, String)}.
 * <p/>
 * Each registered property requires both a setter and a getter method.
 */
public class BeanMapper<T extends DBEntry> extends BaseRowMapper<T> {
    /**
     * map from column to setter method
     */
    private final HashMap<String, Method> setterMap = new HashMap<String, Method>();
    /**
     * map from getter method to its corresponding column
     */
    private final HashMap<Method, String> getterMap = new HashMap<Method, String>();

    public BeanMapper(Database<Connection> db, MappingInfo mi, IDFactory idFactory,
            Class<T> type, Object... topics) throws DatabaseException {
        super(db, mi, idFactory, type, topics);
    }

    public BeanMapper(Database<Connection> db, String tableName, String idColumn,
            String displayColumn, IDFactory idFactory, Class<T> type, String query)
            throws DatabaseException {
        super(db, tableName, idColumn, displayColumn, idFactory, type, query);
    }

    /**
     * adds the specified property by searching for corresponding setter and
     * getter method. Only setters named setXXX and getters named getXXX or
     * isXXX will be found.
     *
     * @param column       the column in the DB for the specified property
     * @param propertyName the name of the bean property
     */
    public synchronized void addBeanProperty(String column, String propertyName) {
        // A property "name" gives the setter name "setName".
        String name = "set" + Strings.capitalizeFirst(propertyName);
        Method method = null;

        // find setter method
        for (Method m : getEntryClass().getMethods()) {
            // Any public method with that name and one parameter matches; with several overloads
            // the last one returned by getMethods() wins, and that order is not specified.
            if (m.getName().equals(name) && (m.getParameterTypes().length == 1)) {
                method = m;
            }
        }
        if (method == null) {
            throw new IllegalArgumentException("no setter method found for " +
                    propertyName);
        }

        addBeanProperty(column, method);
    }

    /**
     * adds the specified property by searching for the corresponding getter method
     *
     * @param column       the column in the DB for the specified property
     * @param setterMethod assumed to have the form setXXX(YYY)
     */
    public synchronized void addBeanProperty(String column, Method setterMethod) {
        String name = setterMethod.getName();
        // Only checked when assertions are enabled; a name shorter than four characters then
        // throws StringIndexOutOfBoundsException.
        assert (name.substring(0, 3).equals("set") &&
                Character.isUpperCase(name.charAt(3)));

        // find corresponding getter method
        Method m = null;  // getter method
        // The getter must be public and take no arguments; "getX" is tried before "isX". Nothing
        // is stored unless a getter is found, so the setter and getter maps change together.
        try {
            m = getEntryClass().getMethod("get" + name.substring(3));
        }
        catch (NoSuchMethodException ex) {
            try {
                m = getEntryClass().getMethod("is" + name.substring(3));
            }
            catch (NoSuchMethodException exx) {
                throw new IllegalArgumentException("no getter method found for " + name);
            }
        }

        // add property
        setterMap.put(column, setterMethod);
        // The getter map is keyed by method, so registering the same getter for a second column
        // keeps only the last column.
        getterMap.put(m, column);
    }

    @Override
    public T instantiate(RowItem row) throws Exception {
        T entry = Misc.create(getEntryClass(), row.getID());
        mapBeans(row, entry);
        return entry;
    }

    /**
     * This method Calls all matching setter methods
     *
     * @param row
     * @param entry
     * @throws Exception
     */
    protected T mapBeans(RowItem row, T entry) throws Exception {
        // HashMap order is not specified, so setters must not depend on being called in a
        // particular order.
        for (Map.Entry<String, Method> me : setterMap.entrySet()) {
            Method m = me.getValue();
            // The row value is converted to the setter's single parameter type before the call.
            Object param = sqlToJava(row.getProperty(me.getKey()),
                    m.getParameterTypes()[0]);
            try {
                m.invoke(entry, param);
            }
            catch (Exception ex) {
                // The message names the method and the value so a failing column can be
                // identified.
                throw new Exception(
                        "problem w/ calling " + m + " wih " + param, ex);
            }
        }
        return entry;
    }

    /**
     * simply calls {@link #mapBeans(DBEntry, HashMap)
     * mapBeans(entry,map)} with a new map
     */
    @Override
    protected Map<String, Object> generateRowProperties(T entry)
            throws WrongDataException {
        return mapBeans(entry, new HashMap<String, Object>());
    }

    /**
     * calls getter methods according to the set getter map
     * ({@link #addBeanProperty(String, java.lang.reflect.Method)
     * addBeanProperty(String,Method)})
     *
     * @param entry
     * @param map   results are added to this map, then the map is returned
     * @return
     * @throws com.lanrerel.db.WrongDataException
     *
     */
    protected HashMap<String, Object> mapBeans(T entry, HashMap<String, Object> map)
            throws WrongDataException {
        for (Map.Entry<Method, String> me : getterMap.entrySet()) {
            try {
                // Each getter result is converted for its column; any failure, including an
                // exception thrown by the getter, is rethrown as WrongDataException.
                map.put(me.getValue(),
                        javaToSql(me.getKey().invoke(entry), me.getValue()));
            }
            catch (Exception ex) {
                throw new WrongDataException(ex);
            }
        }
        return map;
    }
}
