/*
 * Declares how a store reports its foreign key columns, each mapped to the entry class it
 * references, and an optional filter per column. Analyzer applies this across a whole Database:
 * for each available class store it asks the database for a ForeignKeyMappingInfo, skips stores
 * that have none, and looks at the columns whose referenced class equals the one it needs. From
 * these it counts the rows pointing to a given reference, checks whether any such row exists, or
 * lists every declared foreign key as a table model. The first two methods reject an empty
 * reference with IllegalArgumentException.
 */
package com.lanrerel.sql;

import com.lanrerel.db.DBClassStore;
import com.lanrerel.db.DBEntry;
import com.lanrerel.db.DBReference;
import com.lanrerel.db.Database;
import com.lanrerel.db.DatabaseException;
import com.lanrerel.db.DefaultDBReference;
import com.lanrerel.db.Stub;
import com.lanrerel.math.CounterMap;
import com.lanrerel.util.Filter;
import com.lanrerel.util.table.TableModelWrapper;

import java.sql.Connection;
import java.util.Map;

import javax.swing.table.DefaultTableModel;

public interface ForeignKeyMappingInfo {
    /**
     * Maps column names to the entry classes they reference.
     */
    Map<String, Class<? extends DBEntry>> getForeignKeys();

    Filter<? super Stub<?>> getForeignKeyFilter(
            String columnName);

    class Analyzer {

        /**
         * Each store class maps to the row counts its referencing columns add for ref's ID;
         * classes with no matching rows are left out of the result.
         */
        public static Map<Class<? extends DBEntry>, Integer> getUsage(DBReference ref,
                Database<?> db) throws DatabaseException {
            if (DefaultDBReference.isEmpty(ref))
                throw new IllegalArgumentException("ref is empty");

            CounterMap<Class<? extends DBEntry>> data = new CounterMap<>();
            for (Class<? extends DBEntry> type : db.getAvailableClassStores()) {
                ForeignKeyMappingInfo fmi = db.queryStoreForInterface(type,
                        ForeignKeyMappingInfo.class);
                if (fmi == null) continue;
                for (Map.Entry<String, Class<? extends DBEntry>> me : fmi.getForeignKeys().entrySet()) {
                    // The referenced class must equal the reference's class exactly, so columns
                    // that point to a superclass are not counted.
                    if (!me.getValue().equals(ref.getReferenceClass()))
                        continue;

                    DBClassStore<? extends DBEntry> store = db.getStore(type);
                    // The filter is built from the foreign key column and the referenced ID, and
                    // the store counts the rows it selects.
                    SQLMapFilter<DBEntry> filter = new SQLMapFilter<>(
                            me.getKey(), ref.getReferenceID());
                    int count = store.size(filter);
                    if (count > 0) data.add(type, count);
                }
            }

            return data.getView();
        }

        /**
         * Runs the same search as getUsage but returns true at the first column that has any
         * matching row.
         */
        public static boolean isInUse(DBReference ref,
                Database<?> db) throws DatabaseException {
            if (DefaultDBReference.isEmpty(ref))
                throw new IllegalArgumentException("ref is empty");

            for (Class<? extends DBEntry> type : db.getAvailableClassStores()) {
                ForeignKeyMappingInfo fmi = db.queryStoreForInterface(type,
                        ForeignKeyMappingInfo.class);
                if (fmi == null) continue;
                for (Map.Entry<String, Class<? extends DBEntry>> me : fmi.getForeignKeys().entrySet()) {
                    if (!me.getValue().equals(ref.getReferenceClass()))
                        continue;

                    DBClassStore<? extends DBEntry> store = db.getStore(type);
                    SQLMapFilter<DBEntry> filter = new SQLMapFilter<>(
                            me.getKey(), ref.getReferenceID());
                    if (store.size(filter) > 0) return true;
                }
            }
            return false;
        }

        /**
         * Builds one row per store class and foreign key column, whether or not any data
         * references it, and sets the column classes so that consumers of the table see Class,
         * String and Class values.
         */
        public static TableModelWrapper getForeignKeys(Database<Connection> db)
                throws DatabaseException {
            DefaultTableModel model = new DefaultTableModel();
            model.addColumn("store type");
            model.addColumn("column");
            model.addColumn("referenced type");
            for (Class<? extends DBEntry> type : db.getAvailableClassStores()) {
                ForeignKeyMappingInfo fmi = db.queryStoreForInterface(type,
                        ForeignKeyMappingInfo.class);
                if (fmi == null) continue;
                for (Map.Entry<String, Class<? extends DBEntry>> me : fmi.getForeignKeys().entrySet()) {
                    model.addRow(new Object[] { type, me.getKey(), me.getValue() });
                }
            }

            TableModelWrapper wrapper = new TableModelWrapper(model);
            wrapper.setColumnClass(0, Class.class);
            wrapper.setColumnClass(1, String.class);
            wrapper.setColumnClass(2, Class.class);
            return wrapper;
        }
    }
}
