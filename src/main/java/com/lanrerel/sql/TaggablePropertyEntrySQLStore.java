/*
 * Builds a layered store for entries that carry both properties and tags: a JDBCRowStore for the
 * main rows is wrapped by a PropertyEntryTableStore for the detail table, which is wrapped by a
 * TaggableSQLStore for the tag table. The outermost layer becomes the store this wrapper forwards
 * to.
 */
package com.lanrerel.sql;

import com.lanrerel.Warning;
import com.lanrerel.db.Database;
import com.lanrerel.db.Keyword;
import com.lanrerel.db.PropertyEntry;
import com.lanrerel.db.Taggable;
import com.lanrerel.db.WrappedDBClassStore;

import java.sql.Connection;

/**
 * An SQL-based implementation of a Taggable PropertyEntry DBClassStore.
 * 
 *
 */
public class TaggablePropertyEntrySQLStore<T extends PropertyEntry & Taggable<G>, G extends Keyword> extends WrappedDBClassStore<T> {
	/**
	 * Defaults: initKeys prefixes both table names with the mapper's table name, e.g. table
	 * "person" gives "personattributes" and "persongroups", while the column names stay as
	 * written.
	 */
	protected String detailTable = "attributes", detailIdColumn = "id", detailKeyColumn="attributeName", detailValueColumn="attributeValue";
	protected String tagTable = "groups", tagIdColumn = "id", tagNameColumn="keyword";
	private PropertyEntryTableStore<T> pstore;
	private TaggableSQLStore<T, G> gstore;
	
	public TaggablePropertyEntrySQLStore(Database<Connection> database, ObjectRowMapper<T> mapper, Class<T> type, Class<G> groupType) {
		// Must run before the stores are built, since they read the prefixed table names; the
		// field initializers have already set the defaults it prefixes.
		initKeys(database, mapper, type, groupType);		
		this.store=new JDBCRowStore<T>(database, mapper, type, false, false);
		this.pstore = new PropertyEntryTableStore<T>(store, detailTable, detailIdColumn, detailKeyColumn, detailValueColumn);
		this.gstore = new TaggableSQLStore<T, G>(pstore, tagTable, tagIdColumn, tagNameColumn, groupType);
		// store is reassigned so that calls reach the tag layer first, which in turn wraps the
		// property layer.
		store=gstore;
	}
	
	@Warning({"this method is called by the constructor", "DO NOT CALL ANYTHING that relies on the subclasses to be initialized in here!"})
	protected void initKeys(Database<Connection> db, ObjectRowMapper<T> mapper, Class<T> type, Class<G> groupType) {
		final String table=mapper.getTableName();
		detailTable = table+detailTable;
		tagTable = table+tagTable;
	}	
}
