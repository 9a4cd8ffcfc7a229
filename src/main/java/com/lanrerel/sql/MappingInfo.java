package com.lanrerel.sql;

/**
 * Describes how the entries of a store map onto an SQL table: its name or query, its id and
 * display columns, the columns' types, sizes and display names, and the columns that serve a
 * topic (for example the keys of {@link PropertyEntryMapping}).
 * 
 * @see DefaultMappingInfo
 */
public interface MappingInfo
{
	/** the name of the table the entries are stored in */
	public String getTableName();

	/** a select statement the entries are read from, or null to read the table itself */
	public String getTableQuery();

	public String getIDColumn();

	public String getDisplayColumn();

	public String[] getColumnNames();

	public String getDisplayNameForColumn(String column);

	/**
	 * @return a constant of java.sql.Types
	 * @throws IllegalArgumentException if the column is unknown
	 */
	public int getSQLTypeforColumn(String column) throws IllegalArgumentException;

	/**
	 * @throws IllegalArgumentException if the column is unknown
	 */
	public int getColumnSize(String column) throws IllegalArgumentException;

	/** the table or column name mapped to the topic, or null */
	public String getMappingForTopic(Object topic);

	/** the columns that serve the topic, or null */
	public String[] getColumnsForTopic(Object topic);
}
