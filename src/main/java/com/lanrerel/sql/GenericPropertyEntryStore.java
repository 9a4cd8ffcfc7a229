/*
 * Row-backed store for PropertyEntry objects, built on JDBCRowStore with a
 * GenericPropertyEntryMapper doing the conversion between rows and entries. Each constructor
 * builds the matching mapper from its own arguments and passes it up with the database and entry
 * type, except one that accepts a ready-made mapper. The DBClassStore constructors reuse another
 * store's table mapping and, by default, its ID generation. Table query and column restriction
 * settings are forwarded to the mapper, which getMapper returns under its concrete type.
 */
package com.lanrerel.sql;

import com.lanrerel.db.DBClassStore;
import com.lanrerel.db.DBEntry;
import com.lanrerel.db.Database;
import com.lanrerel.db.DatabaseException;
import com.lanrerel.db.IDFactory;
import com.lanrerel.db.PropertyEntry;
import com.lanrerel.db.PropertyEntryFactory;

import java.sql.Connection;

public class GenericPropertyEntryStore<T extends PropertyEntry> extends JDBCRowStore<T> {

    public GenericPropertyEntryStore(Database<Connection> db, String table,
            String idColumn, Class<T> type) throws DatabaseException {
        // The mapper is created as a raw type, and the ID column doubles as the display column.
        super(db, new GenericPropertyEntryMapper(db, table, idColumn, type), type);
    }

    public GenericPropertyEntryStore(Database<Connection> db, String table,
            String idColumn, Class<T> type, IDFactory idFactory) throws DatabaseException {
        // The explicit null factory means entries are built by reflection on the type.
        super(db, new GenericPropertyEntryMapper(db, table, idColumn, idColumn, null, type, idFactory), type);
    }

    public GenericPropertyEntryStore(Database<Connection> db, String table,
            String idColumn, String displayColumn, Class<T> type) throws DatabaseException {
        super(db, new GenericPropertyEntryMapper(db, table, idColumn, displayColumn, type), type);
    }

    public GenericPropertyEntryStore(Database<Connection> db, String table,
            String idColumn, PropertyEntryFactory<T> factory, Class<T> type) throws DatabaseException {
        super(db, new GenericPropertyEntryMapper(db, table, idColumn, idColumn, factory, type), type);
    }

    public GenericPropertyEntryStore(Database<Connection> db, String table,
            String idColumn, String displayColumn, PropertyEntryFactory<T> factory, Class<T> type) throws DatabaseException {
        super(db, new GenericPropertyEntryMapper(db, table, idColumn, displayColumn, factory, type), type);
    }

    public GenericPropertyEntryStore(Database<Connection> db, String table,
            String idColumn, String displayColumn,
            PropertyEntryFactory<T> factory, Class<T> type, IDFactory idFactory) throws DatabaseException {
        super(db, new GenericPropertyEntryMapper(db, table, idColumn, displayColumn, factory, type, idFactory), type);
    }

    /**
     * Takes a mapper the caller may already have configured, for example with a display property,
     * before the store uses it.
     */
    public GenericPropertyEntryStore(Database<Connection> database,
            GenericPropertyEntryMapper<T> mapper, Class<T> typeClass) {
        super(database, mapper, typeClass);
    }

    public GenericPropertyEntryStore(final DBClassStore<?> refStore,
            final Class<T> type) throws DatabaseException {
        // Same guard as in the mapper: IDs are drawn from the reference store, and only for
        // exactly this entry type.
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

    public GenericPropertyEntryStore(DBClassStore<?> refStore,
            PropertyEntryFactory<T> factory, Class<T> type, IDFactory idFactory)
            throws DatabaseException {
        // The mapper reads the reference store's MappingInfo itself, so only the database is taken
        // from the reference store here.
        super((Database) refStore.getDatabase(),
                new GenericPropertyEntryMapper(refStore, factory, type, idFactory),
                type);
    }

    @Override
    public GenericPropertyEntryMapper<T> getMapper() {
        // The cast holds for mappers set by construction, because every constructor of this class
        // supplies a GenericPropertyEntryMapper.
        return (GenericPropertyEntryMapper<T>) super.getMapper();
    }

    public void setTableQuery(String query) throws DatabaseException {
        // This store keeps no copy of the query; the setting lives only in the mapper.
        getMapper().setTableQuery(query);
    }

    public void setTableQuery(String query, String newIdColumn) throws DatabaseException {
        getMapper().setTableQuery(query, newIdColumn);
    }

    public void setRestrictedMappedColumns(String... columns) throws DatabaseException {
        // Columns are passed to the mapper as given, and any DatabaseException from it propagates.
        getMapper().setRestrictedMappedColumns(columns);
    }
}
