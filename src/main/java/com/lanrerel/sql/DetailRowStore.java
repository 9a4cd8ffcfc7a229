/*
 * Stores PropertyEntry objects as a main row through JDBCRowStore, plus a detail table with one
 * row per property, holding the entry ID, the property key and the value. Reads go through a
 * wrapped mapper and getEntry, both of which load the detail rows into the entry's properties.
 * Inserts write the main row and then the details, deletes remove the details before the main row,
 * and updates rewrite the main row and then replace every detail row. The reused restrictions map
 * is only touched inside synchronized methods.
 */
package com.lanrerel.sql;

import com.lanrerel.db.DBEnumeration;
import com.lanrerel.db.Database;
import com.lanrerel.db.DatabaseException;
import com.lanrerel.db.PropertyEntry;
import com.lanrerel.util.Filter;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

@Deprecated
public class DetailRowStore<T extends PropertyEntry> extends JDBCRowStore<T> {
    private String     detailTable, detailIdColumn, detailKeyColumn,
            detailValueColumn;
    /**
     * A single-entry map reused for every lookup and delete; each call overwrites the ID value
     * before use.
     */
    private HashMap<String, Object> restrictions;
    /**
     * Kept so that getFlatMapper can hand out a mapper that builds entries without loading
     * details.
     */
    private ObjectRowMapper<T> flatMapper;

    public DetailRowStore(Database<Connection> db, ObjectRowMapper<T> flatMapper,
            Class<T> type, String detailTable, String detailIdColumn,
            String detailKeyColumn, String detailValueColumn) {
        super(db, flatMapper, type);
        this.detailTable = detailTable;
        this.detailIdColumn = detailIdColumn;
        this.detailKeyColumn = detailKeyColumn;
        this.detailValueColumn = detailValueColumn;
        this.restrictions = new HashMap<>(1);
        this.flatMapper = flatMapper;
        // loads the detail properties for each entry the flat mapper creates
        this.mapper = new WrappedObjectRowMapper<T>(flatMapper) {
          @Override
          public T instantiate(RowItem row) throws Exception {
              T entry = flatMapper.instantiate(row);
              DetailRowStore.this.initializeDetails(entry);
              return entry;
          }
        };
    }

    public ObjectRowMapper<T> getFlatMapper() {
        return flatMapper;
    }

    /**
     * Sets one property per detail row whose ID column equals the entry's ID, overwriting values
     * with the same key and leaving other properties as they are. Closing the result set's
     * statement also closes the result set.
     */
    protected synchronized void initializeDetails(T entry) throws SQLException {
        restrictions.put(detailIdColumn, entry.getID());
        ResultSet rs = helper.filterTable(detailTable, restrictions);
        try {
            while (rs.next()) {
                entry.setProperty(rs.getString(detailKeyColumn),
                        rs.getObject(detailValueColumn));
            }
        } finally {
            rs.getStatement().close();
        }
    }

    protected synchronized void insertDetails(Object id, T entry)
            throws SQLException {
        // Inserts one detail row per property, clearing and refilling the same map with the three
        // detail columns each time; the ID column gets entry.getID().
        Map<String, Object> props = entry.getProperties();
        HashMap<String, Object> map = new HashMap<>(3);
        for (String key : props.keySet()) {
            map.clear();
            map.put(detailIdColumn, entry.getID());
            map.put(detailKeyColumn, key);
            map.put(detailValueColumn, props.get(key));
            helper.insertRow(detailTable, map);
        }
    }

    /**
     * Deletes every detail row of the given ID.
     */
    protected synchronized void deleteDetails(Object id) throws SQLException {
        this.restrictions.put(detailIdColumn, id);
        helper.deleteRows(detailTable, restrictions);
    }

    public String getDetailTable() {
        return detailTable;
    }

    public String getDetailIdColumn() {
        return detailIdColumn;
    }

    public String getDetailKeyColumn() {
        return detailKeyColumn;
    }

    public String getDetailValueColumn() {
        return detailValueColumn;
    }

    @Override
    public synchronized T getEntry(Object id) throws DatabaseException {
        // When the main row is missing, null is returned without querying the detail table.
        T result = super.getEntry(id);
        if (result == null) return null;
        try {
            initializeDetails(result);
            return result;
        } catch (SQLException ex) {
            throw new DatabaseException(ex);
        }
    }

    @Override
    public int deleteEntries(Filter<? super T> filter) throws DatabaseException {
        // Deletes through deleteEntry one entry at a time, so each entry's detail rows go as well;
        // the count is the number of entries fetched.
        DBEnumeration<T> e = fetch(filter);
        int count=0;
        while (e.hasMoreElements()) {
            T entry = e.nextElement();
            deleteEntry(entry.getID());
            count++;
        }
        return count;
    }

    @Override
    public synchronized boolean deleteEntry(Object id) throws DatabaseException {
        try {
            // The detail rows are removed before the main row; if that fails, a DatabaseException
            // is thrown and the main row is left in place.
            deleteDetails(id);
        } catch (SQLException ex) {
            throw new DatabaseException(ex);
        }
        return super.deleteEntry(id);
    }

    @Override
    public synchronized Object insertAsNew(T entry) throws DatabaseException {
        // The main row is written first, so a failure in the details leaves the main row stored
        // while the caller gets a DatabaseException.
        Object id = super.insertAsNew(entry);
        try {
            insertDetails(id, entry);
            return id;
        } catch (SQLException ex) {
            throw new DatabaseException(ex);
        }
    }

    @Override
    public synchronized void insert(T entry) throws DatabaseException {
        super.insert(entry);
        try {
            insertDetails(entry.getID(), entry);
        } catch (SQLException ex) {
            throw new DatabaseException(ex);
        }
    }

    @Override
    public synchronized void update(T entry) throws DatabaseException {
        // The details are deleted and inserted again, so properties removed from the entry also
        // disappear from the detail table.
        super.update(entry);
        try {
            deleteDetails(entry.getID());
            insertDetails(entry.getID(), entry);
        } catch (SQLException ex) {
            throw new DatabaseException(ex);
        }

    }
}
