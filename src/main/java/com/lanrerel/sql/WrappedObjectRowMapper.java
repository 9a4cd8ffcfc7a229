/*
 * Adapts one ObjectRowMapper into another by handing each call to the mapper given at
 * construction, with the same arguments, and returning its result unchanged; unwrap hands that
 * mapper back. Checked exceptions from the inner mapper pass straight through, so callers see the
 * same failures they would get from the bare mapper. Subclasses can override single methods and
 * reach the inner mapper through the protected field for everything they leave alone.
 */
package com.lanrerel.sql;

import com.lanrerel.db.DBEntry;
import com.lanrerel.db.DatabaseException;
import com.lanrerel.db.Stub;
import com.lanrerel.db.WrongDataException;
import com.lanrerel.util.Filter;
import com.lanrerel.util.Wrapped;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

public class WrappedObjectRowMapper<T extends DBEntry> implements ObjectRowMapper<T>, Wrapped<ObjectRowMapper<T>> {

    /**
     * Set once in the constructor and never reassigned, so every forwarded call for the object's
     * lifetime reaches the same mapper; protected so overriding subclasses can call it directly.
     */
    protected final ObjectRowMapper<T> mapper;

    public WrappedObjectRowMapper(final ObjectRowMapper<T> mapper) {
        // Rejecting null here makes a missing mapper fail at construction instead of with a
        // NullPointerException on the first forwarded call.
        if (mapper == null) {
            throw new NullPointerException();
        }

        this.mapper = mapper;
    }

    @Override
    public ObjectRowMapper<T> unwrap() {
        // Returns the same reference passed to the constructor, so state changed through it is
        // seen by this wrapper too.
        return mapper;
    }

    @Override
    public Stub<T> extractStub(ResultSet rs, Class<T> typeClass) throws SQLException {
        return mapper.extractStub(rs, typeClass);
    }

    @Override
    public Object generateNewID() throws DatabaseException, UnsupportedOperationException {
        // An UnsupportedOperationException from the inner mapper reaches the caller as is; no
        // fallback ID is produced here.
        return mapper.generateNewID();
    }

    @Override
    public Connection getConnection() {
        return mapper.getConnection();
    }

    @Override
    public String getDisplayColumn() {
        return mapper.getDisplayColumn();
    }

    @Override
    public String getIDColumn() {
        return mapper.getIDColumn();
    }

    @Override
    public ResultSet getResultSet(Filter<? super T> filter) throws SQLException {
        return mapper.getResultSet(filter);
    }

    @Override
    public ResultSet getStubResultSet(Filter<? super Stub<?>> filter) throws SQLException {
        return mapper.getStubResultSet(filter);
    }

    @Override
    public String getTableName() {
        return mapper.getTableName();
    }

    @Override
    public String getTableQuery() {
        return mapper.getTableQuery();
    }

    @Override
    public T instantiate(RowItem row) throws Exception {
        return mapper.instantiate(row);
    }

    @Override
    public RowItem mapToRow(T object) throws WrongDataException {
        return mapper.mapToRow(object);
    }

    @Override
    public void verifyBeforeDelete(Object id) throws DatabaseException, SQLException {
        mapper.verifyBeforeDelete(id);
    }

    @Override
    public void verifyBeforeStore(T entry, boolean isInsert) throws DatabaseException, SQLException {
        // The isInsert flag is forwarded as given, so the inner mapper alone decides how inserts
        // and updates are checked; handleAfterStore below treats it the same way.
        mapper.verifyBeforeStore(entry, isInsert);
    }

    @Override
    public void handleAfterStore(T entry, boolean isInsert) throws DatabaseException, SQLException {
        mapper.handleAfterStore(entry, isInsert);
    }

    @Override
    public String getMappingForTopic(Object topic) {
        return mapper.getMappingForTopic(topic);
    }

    @Override
    public String[] getColumnsForTopic(Object topic) {
        return mapper.getColumnsForTopic(topic);
    }

    @Override
    public String[] getColumnNames() {
        return mapper.getColumnNames();
    }

    @Override
    public String getDisplayNameForColumn(String column) {
        return mapper.getDisplayNameForColumn(column);
    }

    @Override
    public int getSQLTypeforColumn(String column) throws IllegalArgumentException {
        return mapper.getSQLTypeforColumn(column);
    }

    @Override
    public int getColumnSize(String column) throws IllegalArgumentException {
        return mapper.getColumnSize(column);
    }

    @Override
    public String[] getRestrictMappedColumns() {
        return mapper.getRestrictMappedColumns();
    }
}
