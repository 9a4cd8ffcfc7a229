/*
 * Stores each entry's groups as rows of the group table, one row per group, each with a running
 * position in the index column. storeGroups deletes the entry's rows and then inserts the groups
 * again, with positions counting from 1. retrieveGroups reads the rows for an id and rebuilds the
 * groups through createGroup in the order the result set gives them. The store passed in must
 * offer MappingInfo, since its id column names the entry in every group row. getMappingForTopic
 * resolves the INDEX_COLUMN topic to the index column name.
 */
package com.lanrerel.sql;

import com.lanrerel.db.AbstractDatabase;
import com.lanrerel.db.DBClassStore;
import com.lanrerel.db.DBEntry;
import com.lanrerel.db.DatabaseException;
import com.lanrerel.db.Keyword;
import com.lanrerel.db.SortedGroupable;
import com.lanrerel.db.Tag;
import com.lanrerel.db.Taggable;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * This SQLStore implements the SortedGroupable interface by using an additional
 * index column of the respective group table to remember the index positions.
 */
public class SortedGroupableSQLStore<T extends DBEntry & SortedGroupable<G>, G extends Keyword>
		extends TaggableSQLStore<T, G> {

	/**
	 * Topic that maps to the index column in getMappingForTopic().
	 */
	public static final Object INDEX_COLUMN = new Object();

	private String indexColumn;

	private MappingInfo mi;

	public SortedGroupableSQLStore(DBClassStore<T> store, String groupTable,
			String idColumn, String groupColumn, String indexColumn,
			Class<G> groupType) {
		super(store, groupTable, idColumn, groupColumn, groupType);
		this.indexColumn = indexColumn;
		// The id column named by this MappingInfo is the key that storeGroups writes and
		// retrieveGroups filters on.
		mi = AbstractDatabase.extractInterface(store, MappingInfo.class);
		if (mi == null)
			throw new IllegalArgumentException(
					"given store doesn't support MappingInfo");
	}

	public synchronized String getIndexColumn() {
		return indexColumn;
	}

	@Override
	public String getMappingForTopic(Object topic) {
		// The check is made on the topic, so a null topic throws NullPointerException.
		if (topic.equals(INDEX_COLUMN))
			return indexColumn;

		return super.getMappingForTopic(topic);
	}

	@Override
	protected synchronized void storeGroups(T entry) throws DatabaseException {
		// The old rows are deleted first so that the inserts replace the set rather than add to
		// it; for tags a, b, c the rows become (id, a, 1), (id, b, 2), (id, c, 3).
		deleteGroups(entry.getID());

		try {
			HashMap<String, Object> map = new HashMap<String, Object>(2);

			int index = 1;
			for (Object item : ((Taggable) entry).getTags()) {
				// Every tag has to be a Keyword; any other kind throws ClassCastException before
				// its row is inserted.
				Tag group = (Keyword) item;
				map.clear();
				map.put(mi.getIDColumn(), entry.getID());
				map.put(getGroupNameColumn(), group.getTagName());
				map.put(indexColumn, index++);

				gmi.getHelper().insertRow(getTagTable(), map);
			}
		} catch (SQLException ex) {
			throw new DatabaseException(ex);
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	protected synchronized ArrayList<G> retrieveGroups(Object id)
			throws SQLException {
		HashMap<String, Object> map = new HashMap<String, Object>(1);
		map.put(mi.getIDColumn(), id);
		ResultSet rs = gmi.getHelper().filterTable(getTagTable(), map, true,
				ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY,
				indexColumn);
		try {
			ArrayList<G> list = new ArrayList<G>();
			while (rs.next())
				list.add(createGroup(rs.getObject(getGroupNameColumn())));
			return list;
		} finally {
			// The statement is read before the result set is closed, since JDBC doesn't allow
			// getStatement on a closed result set; it may be null, so that is checked before
			// closing it.
			Statement st = rs.getStatement();
			rs.close();
			if (st != null)
				st.close();
		}
	}

}
