/*
 * Declares what a mapper must offer to move one DBEntry type between Java objects and database
 * rows. It builds an object from a RowItem and a RowItem from an object, runs checks before a
 * store or delete and a hook after a store, and extracts stubs. It also supplies result sets of
 * full rows or of stubs, selected by a Filter. Through its parent interfaces, an implementor also
 * answers MappingInfo lookups and is marked TransactionRequired.
 */
package com.lanrerel.sql;

import com.lanrerel.db.DBEntry;
import com.lanrerel.db.DatabaseException;
import com.lanrerel.db.Stub;
import com.lanrerel.db.TransactionRequired;
import com.lanrerel.db.WrongDataException;
import com.lanrerel.util.Filter;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

public interface ObjectRowMapper<T extends DBEntry> 
	extends MappingInfo, TransactionRequired {
	
	Connection getConnection();
	 
	Object generateNewID() throws DatabaseException, UnsupportedOperationException;
	
	T instantiate(RowItem row) throws Exception;
	
	RowItem mapToRow(T obj) throws WrongDataException;
	
	void verifyBeforeStore(T obj, boolean isInsert) 
		throws DatabaseException, SQLException;
	
	void handleAfterStore(T obj, boolean isInsert) 
		throws DatabaseException, SQLException;
	
	void verifyBeforeDelete(Object id) throws DatabaseException, SQLException;
	
	Stub<T> extractStub(ResultSet rs, Class<T> objectClass) throws SQLException;
		
	ResultSet getResultSet(Filter<? super T> filter) throws SQLException;
	
	ResultSet getStubResultSet(Filter<? super Stub<?>> filter) throws SQLException;
	
	String[] getRestrictMappedColumns();
}
