package com.lanrerel.sql;

import com.lanrerel.db.DBClassStore;
import com.lanrerel.db.DBConfigListener;
import com.lanrerel.db.DBEntry;
import com.lanrerel.db.Database;
import com.lanrerel.db.EntryClassMapper;
import com.lanrerel.db.EntryHeader;

import java.util.Hashtable;

/**
 * An entry class mapper that maps back and forth between entry classes and
 * database table names. Given a Database instance, this instance will add
 * all stores that have a MappingInfo interface with which it can store the
 * mappings between the class type and the MappingInfo's table name value.
 * When registered as a config listener of a Database, the mappings are
 * rebuilt whenever the available stores change.
 */
public class SQLEntryClassMapper extends EntryClassMapper.Adapter implements DBConfigListener {

    /**
     * Two inverse maps: type to table, and table to type. When a class shadows a header's table,
     * the table points to the class while the header still maps to the table.
     */
    private final Hashtable<String, Class<? extends DBEntry>> stringMap = new Hashtable<>();
    private final Hashtable<Class<? extends DBEntry>, String> storeMap = new Hashtable<>();

    public synchronized void clean() {
        stringMap.clear();
        storeMap.clear();
    }

    /**
     * Initializes the mapper with the given databases. See {@link #addDatabase(com.lanrerel.db.Database)}
     * for more information.
     *
     * @param dbs the databases to add
     */
    public SQLEntryClassMapper(final Database<?>... dbs) {
        for (Database<?> db : dbs) {
            addDatabase(db);
        }
    }

    /**
     * Adds all stores of the given database by calling
     * {@link #addStore(com.lanrerel.db.DBClassStore)} on each store found
     * in the given database.
     *
     * @param db the given db
     */
    public void addDatabase(final Database<?> db) {
        for (Class<? extends DBEntry> type : db.getAvailableClassStores()) {
            addStore(db.getStore(type));
        }
    }

    /**
     * If the store provides a MappingInfo then a mapping between its entry
     * class and the table name is added.
     *
     * @param store the store to add to this mapper
     * @return if the map was successfully added
     */
    public synchronized boolean addStore(final DBClassStore<?> store) {
        MappingInfo mi = store.getDatabase().queryStoreForInterface(store.getEntryClass(), MappingInfo.class);
        if (mi == null) {
            return false;
        }

        // The entry class is cast unchecked to a DBEntry subtype.
        return addMapping((Class<? extends DBEntry>) store.getEntryClass(), mi.getTableName());
    }

    /**
     * Removes the the mapping to the given resource class.
     *
     * @param type the given class
     * @return the table name that the given class was mapping to
     */
    public synchronized String removeMapping(final Class<? extends DBEntry> type) {
        String tableName = storeMap.remove(type);
        // The reverse entry is removed only if it still points to this type, so a class that
        // shadowed a header keeps its table mapping.
        if (tableName != null && stringMap.get(tableName) == type) {
            stringMap.remove(tableName);
        }
        return tableName;
    }

    /**
     * Adds the given map. 
     *
     * @param type the class type to add a mapping for
     * @param tableName the table name to which the given type maps to
     * @return <code>true</code> if the mapping was successfully added,
     * <code>false</code> if either the type is already mapped or if the type
     * is an EntryHeader whose table is already mapped
     * @throws IllegalArgumentException if the table is already mapped to a
     * type that is not an EntryHeader
     */
    public synchronized boolean addMapping(final Class<? extends DBEntry> type, final String tableName) {
        // the type is already mapped
        if (storeMap.containsKey(type)) {
            return false;
        }

        // a header type does not replace an existing mapping of the table
        if (EntryHeader.class.isAssignableFrom(type) && stringMap.containsKey(tableName)) {
            return false;
        }

        if (stringMap.containsKey(tableName)) {
            Class<? extends DBEntry> t = stringMap.get(tableName);
            // a mapping of an EntryHeader may be shadowed by the mapping of
            // the class; any other existing mapping is a conflict
            if (!EntryHeader.class.isAssignableFrom(t)) {
                throw new IllegalArgumentException(type + " maps to an existing table: " + tableName + " which maps back to " + t);
            }
        }

        // When a header was mapped before, it keeps its own type-to-table entry, but the table now
        // resolves to this type.
        storeMap.put(type, tableName);
        stringMap.put(tableName, type);
        return true;
    }

    public boolean containsType(final Class<?> type) {
        return storeMap.containsKey(type);
    }

    /**
     * Returns if the given table name is mapped in this instance.
     *
     * @param tableName the table name to check for
     * @return if the given table name is contained in this instance
     */
    public boolean containsString(final String tableName) {
        return stringMap.containsKey(tableName);
    }

    @Override
    public void currentDBUserChanged(Database<?> db) {
    }

    @Override
    public void availableStoresChanged(final Database<?> db) {
        // The mappings are rebuilt from scratch, so removed stores leave no stale entries.
        clean();
        addDatabase(db);
    }
    
    @Override
    public Object entryClassToObject(Class<? extends DBEntry> resourceClass) {
        // Null maps to null without consulting the superclass.
        if (resourceClass == null) {
            return null;
        }

        String obj = storeMap.get(resourceClass);
        if (obj != null) {
            return obj;
        }

        return super.entryClassToObject(resourceClass);
    }

    /**
     * Maps the given table name to its entry class. If no mapping exists
     * then the method of the super-class is called.
     *
     * @param referenceType the table name to look up
     * @return the mapped entry class or the one returned by the super-class
     * @throws ClassNotFoundException if the super-class cannot resolve the
     * given value
     */
    @Override
    public Class<? extends DBEntry> objectToEntryClass(Object referenceType) throws ClassNotFoundException {
        if (referenceType == null) {
            return null;
        }

        // Unmapped values are resolved by the superclass, which may throw ClassNotFoundException.
        Class<? extends DBEntry> type = stringMap.get(referenceType);
        if (type != null) {
            return type;
        }
        return super.objectToEntryClass(referenceType);
    }
}
