/*
 * Converts between table rows and PropertyEntry objects of one entry type. The constructors chain
 * down to the seven-argument one, which hands table, ID column, display column, ID factory and
 * type to BaseRowMapper. The DBClassStore constructors instead read table, columns, table query
 * and column display names from the MappingInfo of a reference store. instantiate turns rows into
 * entries through a supplied factory or by probing constructors reflectively, and
 * generateRowProperties turns entries back into row maps. New IDs come from the ID factory when
 * one is set, otherwise from getNextIntID.
 */
package com.lanrerel.sql;

import com.lanrerel.db.DBClassStore;
import com.lanrerel.db.DBEntry;
import com.lanrerel.db.Database;
import com.lanrerel.db.DatabaseException;
import com.lanrerel.db.EntryHeader;
import com.lanrerel.db.IDFactory;
import com.lanrerel.db.PropertyEntry;
import com.lanrerel.db.PropertyEntryFactory;
import com.lanrerel.db.WrongDataException;
import com.lanrerel.util.Misc;

import java.sql.Connection;
import java.util.Map;

public class GenericPropertyEntryMapper<T extends PropertyEntry> extends BaseRowMapper<T> {

    /**
     * When null, instantiate falls back to reflection on the entry class, which is why the main
     * constructor requires a non-null type in that case.
     */
    PropertyEntryFactory<T> factory;
    /**
     * Pushed onto each EntryHeader instance that instantiate creates; null leaves entries
     * untouched.
     */
    String displayProperty;

    public GenericPropertyEntryMapper(Database<Connection> db, String table,
            String idColumn, Class<T> type) throws DatabaseException {
        // The ID column doubles as the display column.
        this(db, table, idColumn, idColumn, type);
    }

    public GenericPropertyEntryMapper(Database<Connection> db, String table,
            String idColumn, String displayColumn, Class<T> type) throws DatabaseException {
        // The cast selects the PropertyEntryFactory overload, since a bare null would match both
        // it and the IDFactory overload.
        this(db, table, idColumn, displayColumn, (PropertyEntryFactory<T>) null, type);
    }

    public GenericPropertyEntryMapper(Database<Connection> db, String table,
            String idColumn, PropertyEntryFactory<T> factory, Class<T> type) throws DatabaseException {
        this(db, table, idColumn, idColumn, factory, type);
    }

    public GenericPropertyEntryMapper(Database<Connection> db, String table,
            String idColumn, IDFactory idFactory, Class<T> type) throws DatabaseException {
        this(db, table, idColumn, idColumn, null, type, idFactory);
    }

    public GenericPropertyEntryMapper(Database<Connection> db, String table,
            String idColumn, String displayColumn,
            PropertyEntryFactory<T> factory, Class<T> type) throws DatabaseException {
        this(db, table, idColumn, displayColumn, factory, type, null);
    }

    public GenericPropertyEntryMapper(Database<Connection> db, String table,
            String idColumn, String displayColumn, PropertyEntryFactory<T> factory,
            Class<T> type, IDFactory idFactory) throws DatabaseException {
        super(db, table, idColumn, displayColumn, idFactory, type);
        // Either a factory or a type is enough; the check can only run after the mandatory super
        // call.
        if (factory == null && type == null) {
            throw new NullPointerException(
                    "type must not be null if factory is null");
        }

        this.factory = factory;
    }

    public GenericPropertyEntryMapper(final DBClassStore<?> refStore,
            final Class<T> type) throws DatabaseException {
        // The anonymous ID factory draws IDs from the reference store, but only for exactly this
        // entry type; any other class, a subclass included, is rejected with
        // IllegalArgumentException.
        this(refStore, null, type, new IDFactory() {
            @Override
            public Object generateNewID(Class<? extends DBEntry> entryClass)
                    throws DatabaseException {
                if (!entryClass.equals(type)) {
                    throw new IllegalArgumentException(entryClass.toString());
                }

                return refStore.generateNewID();
            }
        });
    }

    public GenericPropertyEntryMapper(DBClassStore<?> refStore,
            PropertyEntryFactory<T> factory, Class<T> type, IDFactory idFactory)
            throws DatabaseException {
        // Table name, ID column and display column all come from the MappingInfo registered for
        // the reference store's entry class.
        this((Database) refStore.getDatabase(),
                refStore.getDatabase().queryStoreForInterface(
                refStore.getEntryClass(), MappingInfo.class).getTableName(),
                refStore.getDatabase().queryStoreForInterface(
                refStore.getEntryClass(), MappingInfo.class).getIDColumn(),
                refStore.getDatabase().queryStoreForInterface(
                refStore.getEntryClass(), MappingInfo.class).getDisplayColumn(),
                factory,
                type,
                idFactory);

        // The table query and column display names are applied after the constructor chain
        // finishes; a null query leaves the base class's query as construction set it.
        MappingInfo mi = refStore.getDatabase().queryStoreForInterface(
                refStore.getEntryClass(), MappingInfo.class);
        String query = mi.getTableQuery();
        if (query != null) {
            setTableQuery(query);
        }

        // Each column the base mapper reports gets the display name that MappingInfo gives for it.
        for (String column : getColumnNames()) {
            getColumnDisplayMapping().put(column,
                    mi.getDisplayNameForColumn(column));
        }
    }

    public synchronized String getDisplayProperty() {
        return displayProperty;
    }

    public synchronized void setDisplayProperty(String displayProperty) throws IllegalStateException {
        // instantiate applies the property through the EntryHeader interface, so other entry
        // classes are refused and the stored value stays unchanged.
        if (!EntryHeader.class.isAssignableFrom(getEntryClass())) {
            throw new IllegalStateException("not an EntryHeader class: " + getEntryClass());
        }
        this.displayProperty = displayProperty;
    }

    @Override
    protected Map<String, Object> generateRowProperties(T entry) throws WrongDataException {
        // With translation on, the entry's properties go through toSQLMap before being written;
        // otherwise the entry's own map is passed on as returned.
        return isTranslate() ? toSQLMap(entry.getProperties()) : entry.getProperties();
    }

    @Override
    public Object generateNewID() throws DatabaseException, UnsupportedOperationException {
        // A configured IDFactory takes precedence and receives the mapper's entry class, which the
        // refStore-based factory checks against its type.
        if (getIDFactory() != null) {
            return getIDFactory().generateNewID(super.getEntryClass());
        }

        return getNextIntID();
    }

    @Override
    public T instantiate(RowItem row) throws Exception {
        T entry;

        // try to use factory; otherwise create via reflection
        if (factory == null) {
            // Constructor shapes are tried in order: (ID, property map), then (ID, RowItem), then
            // (ID). Only a NoSuchMethodException moves on to the next shape; any other exception
            // propagates to the caller.
            try {
                // first try to instantiate with properties
                entry = Misc.create(true, getEntryClass(),
                        new Object[]{row.getID(), row.getProperties()});
            } catch (NoSuchMethodException ex) {
                try {
                    // second try instantiating with RowItem
                    entry = Misc.create(true, getEntryClass(),
                            new Object[]{row.getID(), row});
                } catch (NoSuchMethodException exx) {
                    // last try: instantiate with ID only
                    entry = Misc.create(true, getEntryClass(),
                            new Object[]{row.getID()});
                    // The ID-only constructor leaves the entry without properties, so every row
                    // property is copied in by key.
                    for (String key : row.getPropertyKeys()) {
                        entry.setProperty(key, row.getProperty(key));
                    }
                }
            }
        } else {
            entry = factory.generatePropertyEntry(row.getID(),
                    row.getProperties());
        }

        // Runs after every creation path, so factory-built entries receive the display property
        // too.
        if ((entry instanceof EntryHeader) && (displayProperty != null)) {
            ((EntryHeader) entry).setDisplayProperty(displayProperty);
        }

        return entry;
    }

    /**
     * Sets the table query string used to query for records in the database.
     *
     * @param tableQuery the new table query string
     * @throws DatabaseException if the query cannot be applied
     */
    @Override
    public synchronized void setTableQuery(String tableQuery) throws DatabaseException {
        // Overridden to make the base call synchronized on this mapper, matching the other
        // synchronized setters.
        super.setTableQuery(tableQuery);
    }

    /**
     * Sets the table query string used to query for records in the database,
     * together with the ID column to use.
     *
     * @param tableQuery the new table query string
     * @param newIdColumn the new ID column
     * @throws DatabaseException if the query cannot be applied
     */
    @Override
    public synchronized void setTableQuery(String tableQuery, String newIdColumn) throws DatabaseException {
        // Same synchronized delegation for the variant that also switches the ID column.
        super.setTableQuery(tableQuery, newIdColumn);
    }
}
