/*
 * Adds tag persistence to a wrapped store: each entry's tags live as (id, name) rows in a separate
 * tag table, handled by a TaggableMappingImpl built on the database's Connection. The constructor
 * installs a fetch processor that replaces an entry's tags with those read from the tag table, and
 * a store handler that deletes the entry's tag rows and inserts one row per current tag. Deleting
 * an entry removes its tag rows first, then the entry through the wrapped store. Tag-level
 * operations such as rename and delete are forwarded to the TaggableMappingImpl.
 */
package com.lanrerel.sql;

import com.lanrerel.Warning;
import com.lanrerel.db.AbstractDatabase;
import com.lanrerel.db.DBClassStore;
import com.lanrerel.db.DBEntry;
import com.lanrerel.db.DatabaseException;
import com.lanrerel.db.Keyword;
import com.lanrerel.db.Tag;
import com.lanrerel.db.Taggable;
import com.lanrerel.util.Handler;
import com.lanrerel.util.Processor;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.TreeSet;

/**
 * An SQL-based implementation of a Taggable DBClassStore.
 * 
 *
 */
public class TaggableSQLStore<T extends Taggable<G> & DBEntry, G extends Keyword> extends WrappedDBClassStoreMapping<T> implements TaggableMapping {
	protected final TaggableMappingImpl gmi;
	private MappingInfo mi;
	
	@Warning("The embedded JDBCRowStore better has fasDelete set to false!")
	public TaggableSQLStore(DBClassStore<T> store, String groupTable, String idColumn, String groupColumn, Class<G> groupType) {
		super(store);
		// The wrapped store must expose MappingInfo; otherwise construction fails with
		// IllegalArgumentException.
		mi = AbstractDatabase.extractInterface(store, MappingInfo.class);
		if (mi==null) throw new IllegalArgumentException("given store doesn't support MappingInfo");
		// The database service is cast to Connection, so construction fails with a
		// ClassCastException if the database's service is not a JDBC Connection.
		gmi = new TaggableMappingImpl((Connection) store.getDatabase().getDatabaseService(), 
									  groupType, groupTable, idColumn, groupColumn);
		setDeleteEntriesIndividually(true);
		setFetchProcessor(new Processor<T, DatabaseException>() {
			@Override
			public T process(T entry) throws DatabaseException {
				initGroups(entry);
				return entry;
			}
		});
		setStoreHandler(new Handler<T, DatabaseException>() {
			@Override
			public void handle(Object source, T entry) throws DatabaseException {
				storeGroups(entry);
			}
		});
	}

	@Override
	public boolean deleteEntry(Object id) throws DatabaseException {
		// Tag rows are deleted first; if that throws a DatabaseException, the entry itself is left
		// in place.
		deleteGroups(id);
		return super.deleteEntry(id);
	}

	@Override
	public String getTagTable() {
		return gmi.getTagTable();
	}

	@Override
	public String getTagIdColumn() {
		return gmi.getTagIdColumn();
	}

	@Override
	public String getGroupNameColumn() {
		return gmi.getGroupNameColumn();
	}	
	
	protected synchronized void storeGroups(T entry) throws DatabaseException {
		// Storing replaces rather than merges: all rows for the id are deleted, then one row per
		// tag is inserted, e.g. tags {a, b} give the rows (id, a) and (id, b).
		deleteGroups(entry.getID());
		try {
			final HashMap<String, Object> map=new HashMap<String, Object>(2);			
			for (Tag group: entry.getTags()) {
				map.clear();
				map.put(getTagIdColumn(), entry.getID());
				map.put(getGroupNameColumn(), group.getTagName());
				gmi.getHelper().insertRow(gmi.getTagTable(), map);
			}
		}
		catch (SQLException ex) {
			throw new DatabaseException(ex);
		}
	}	

	protected synchronized void deleteGroups(Object entryID) throws DatabaseException {
		try {
			gmi.getHelper().deleteRow(gmi.getTagTable(), getTagIdColumn(), entryID);
		}
		catch (SQLException ex) {
			throw new DatabaseException(ex);
		}
	}
	
	protected synchronized void initGroups(T entry) throws DatabaseException {
		try {
			// Iterating over a toArray copy lets tags be removed without changing the collection
			// being looped over.
			for (Object g: entry.getTags().toArray()) {
				entry.remove((G) g);
			}			
			// After the clearing loop, the entry holds only the tags read for its id from the tag
			// table.
			for (G g: retrieveGroups(entry.getID())) {
				entry.add(g);			
			}
		}
		catch (SQLException ex) {
			throw new DatabaseException(ex);
		}
	}
	
	protected synchronized ArrayList<G> retrieveGroups(Object id) throws SQLException {
		final HashMap<String, Object> map=new HashMap<String, Object>(1);
		map.put(getTagIdColumn(), id);
		// Selects the tag rows whose id column equals the entry id; the finally block closes the
		// statement even if reading fails.
		ResultSet rs = gmi.getHelper().filterTable(getTagTable(), map);
		try {
			final ArrayList<G> list = new ArrayList<G>();
			while (rs.next()) {			
				list.add(createGroup(rs.getObject(getGroupNameColumn())));
			}
			return list;
		}
		finally {
			rs.getStatement().close();
		}
	}
	
	protected G createGroup(Object name) {
		// Each name becomes a Keyword of the mapping's tag type; the cast to G is unchecked.
		return (G) Keyword.createNewTag(gmi.getTagType(), name);
	}	
	
	@Override
	public Class<? extends Keyword> getTagType() {
		return gmi.getTagType();
	}
	
	@Override
	public synchronized TreeSet<G> getExistingTags() throws SQLException {
		// TaggableMappingImpl builds its result as a TreeSet, which is what makes this cast
		// succeed.
		return (TreeSet<G>) gmi.getExistingTags();
	}
	
	@Override
	public synchronized void renameTag(String oldName, String newName) throws SQLException, NullPointerException {
		gmi.renameTag(oldName, newName);
	}

	@Override
	public void deleteTag(String group) throws SQLException {
		gmi.deleteTag(group);
	}

}
