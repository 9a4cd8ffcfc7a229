/*
 * Declares bulk operations on the key/value property rows of an entry type: listing distinct keys
 * and values, renaming or deleting a key, and replacing one value of a key with another.
 */
package com.lanrerel.sql;

import com.lanrerel.db.TransactionRequired;

import java.sql.SQLException;
import java.util.Set;

public interface PropertyEntryMapping extends TransactionRequired {
	/**
	 * Topics under which a MappingInfo names the detail table and its id, key and value columns.
	 */
	enum DetailKey {TABLE, ID, KEY, VALUE};
	
	Set<String> getPropertyKeys() throws SQLException;

	Set<?> getValuesForProperty(String key) throws SQLException;
	
	void renameAttributeKey(String oldName, String newName)
			throws SQLException, NullPointerException;

	void deleteAttributeKey(String key) throws SQLException;
	
	void replaceValuesForKey(String key, String oldValue,
			String newValue) throws SQLException;
}
