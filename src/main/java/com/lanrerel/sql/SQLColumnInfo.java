package com.lanrerel.sql;

import com.lanrerel.db.DBEntry;
import com.lanrerel.db.DatabaseException;
import com.lanrerel.db.TransactionRequired;
import com.lanrerel.util.Filter;

import java.io.Serializable;
import java.util.Map;
import java.util.Set;

/**
 * Extended SQL Column Information Interface for presenting the unique field values
 * from a column in a SQL Database and low-level operations based on them.
 * <p>This interface is allowed to perform SQL Updates.
 *
 */
public interface SQLColumnInfo extends TransactionRequired {
	/**
	 * Checks whether a given value is present in a named column.
	 * @param column column to search for the given value
	 * @param value value to look for
	 * @return true if and only if the given value is present in the named database column
	 * @throws DatabaseException if an underlying database error occurs
	 */
	boolean containsColumnValue(String column, Object value) throws DatabaseException;
	/**
	 * Counts the number of distinct values that are present in a given
	 * column that are matching a given set of restrictions.
	 * @param column column name from which to count distinct values
	 * @param sqlRestrictions restrictions in SQL format that should be applied to the column count
	 * @return number of distinct values
	 * @throws DatabaseException if an underlying database error occurs
	 */
	int countDistinctValues(String column, Map<String, Object> sqlRestrictions) throws DatabaseException;
	/**
	 * Returns a Set of all the distinct values that are present in a given
	 * column that are matching a given set of restrictions.
	 * @param column column name from which to query distinct values
	 * @param sqlRestrictions restrictions in SQL format that should be applied
	 * @return set of all distinct values
	 * @throws DatabaseException if an underlying database error occurs
	 */
	Set<?> getDistinctValues(String column, Map<String, Object> sqlRestrictions) throws DatabaseException;
	/**
	 * Returns a map of all the distinct values (and count) that are
	 * present in given columns matching a given set of restrictions.
	 * @param column column name from which to query distinct values and count
	 * @param sqlRestrictions restrictions in SQL format that should be applied if applicable
	 * @return mapping of all distinct values in given columns to count and matching the given restrictions
	 * @throws DatabaseException if an underlying database error occurs
	 */
	Map<?, Integer> getDistinctValuesWithCount(Map<String, Object> sqlRestrictions, String... column) throws DatabaseException;
	/**
	 * Returns the SQL function value for a single column.
	 * @param column column name from which the function value shall be computed
	 * @param func function kind to run
	 * @param sqlRestrictions restrictions in SQL format that shall be applied to get the function value
	 * @return the SQL function value for a single column
	 * @throws DatabaseException if an underlying database error occurs
	 */
	Object getFunctionValueForColumn(String column, SQLFunction func, Map<String, Object> sqlRestrictions) throws DatabaseException;
	/**
	 * Returns the maximum text length in a named (text) column matching
	 * a given set of restrictions.
	 * @param textColumn name of text column to which to check max length
	 * @param sqlRestrictions restrictions in SQL format that shall be applied to get the text length
	 * @return the maximum text length in a named (text) column matching a given set of restrictions
	 * @throws DatabaseException if an underlying database error occurs
	 */
	int getMaxLength(String textColumn, Map<String, Object> sqlRestrictions) throws DatabaseException;
	/**
	 * Replaces a value in a named column with an other value. 
	 * All old rows that are replaced in an underlying entry store
	 * need to be removed from that store. If the
	 * replace operation affected multiple value instances the old
	 * entries need to be removed from the underlying entry store.
	 * @param column column name
	 * @param oldValue old column value to check for
	 * @param newValue new column value that will replace the old one
	 * @param useQueryIfApplicable true if the table query should be used instead of the table name where available
	 * @return number of replaced values in a given named column
	 * @throws DatabaseException if an underlying database error occurs
	 */
	int replaceColumnValue(String column, Object oldValue, Object newValue, boolean useQueryIfApplicable) throws DatabaseException;
	/**
	 * Defines the Filter for entries that were affected by a Update.
	 */
	static class UpdateFilter implements Filter<DBEntry>, Serializable {
		private static final long serialVersionUID = 762731819256655652L;
		/**
		 * These fields describe one replaceColumnValue call: entries whose column held oldValue
		 * now hold newValue in the database. The flag records whether the table query or the table
		 * name was targeted.
		 */
		public final String column;
		public final Object oldValue;
		public final Object newValue;
		public final boolean useQueryIfApplicable;
		public UpdateFilter(String column, Object oldValue, Object newValue,
				boolean useQueryIfApplicable)
		{
			this.column = column;
			this.oldValue = oldValue;
			this.newValue = newValue;
			this.useQueryIfApplicable = useQueryIfApplicable;
		}
		/**
		 * This filter never tests entries, and accept always throws. A store receiving it must
		 * recognize it by type and read the public fields, as SQLColumnInfoStore.deleteEntries
		 * does by returning 0. Any store that calls accept on it fails with
		 * UnsupportedOperationException.
		 */
		public boolean accept(DBEntry entry) {
			throw new UnsupportedOperationException();
		}
	}
}
