package com.lanrerel.crm;

import com.lanrerel.db.DBEntry;
import com.lanrerel.db.Database;
import com.lanrerel.db.DatabaseException;
import com.lanrerel.db.DefaultDBReference;
import com.lanrerel.db.IDFactory;
import com.lanrerel.db.NotApplicableDataWarning;
import com.lanrerel.db.WrappedDBClassStore;
import com.lanrerel.sql.RelationshipManager;
import com.lanrerel.sql.RelationshipStore;
import com.lanrerel.sql.RowItem;
import com.lanrerel.util.Handler;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;

/**
 * DBStore implementation that stores {@code FriendsEntry} objects by using a
 * {@code RelationshipStore}.
 * 
 * @param <T>
 *            the type of the {@code FriendsEntry} elements held by this
 *            DB-store
 */
public class FriendsEntryStore<T extends FriendsEntry<?>> extends
	WrappedDBClassStore<T>
{
    /**
     * Creates a new {@code FriendsEntryStore} object with the given parameters.
     * This kind of DBStore references two objects implementing {@code DBEntry}
     * by storing a special DB-relationship between these entries. The relation
     * is always a friend-relation.
     * 
     * @param db
     *            the database to work on
     * @param table
     *            the table where to store the references
     * @param idColumn
     *            the column inside the table where to store the ID of the
     *            relation
     * @param fromColumn
     *            the column inside the table where to store the first applicant
     * @param toColumn
     *            the column where to store the second applicant of this
     *            relation
     * @param commentColumn
     *            the column inside the table where to store an additional
     *            comment or description for this relationship
     * @param idFactory
     *            the factory for the IDs of new relations
     * @param type
     *            the class of the {@code FriendsEntry} objects this relation is
     *            referencing
     * @param entriesWhoAreFriendsClass
     *            the class of the objects which can be referenced in this
     *            relation
     * @throws DatabaseException
     *             if a database-error occurred during initializing this
     *             DB-store
     */
    public FriendsEntryStore(Database<Connection> db, String table,
	    String idColumn, String fromColumn, String toColumn,
	    String commentColumn, IDFactory idFactory, Class<T> type,
	    Class<? extends DBEntry> entriesWhoAreFriendsClass)
	    throws DatabaseException
    {
	HashMap<RelationshipManager.Column, String> config
	    = new HashMap<RelationshipManager.Column, String>();
	config.put(RelationshipManager.Column.FROM_ID, fromColumn);
	config.put(RelationshipManager.Column.TO_ID, toColumn);
	config.put(RelationshipManager.Column.COMMENT, commentColumn);
	RelationshipStore.Mapper<T> mapper
	    = new RelationshipStore.Mapper<T>(db, table, idColumn, config,
		    idFactory, type)
	{
	    @Override
	    public void verifyBeforeStore(T entry, boolean isInsert)
		    throws DatabaseException, SQLException
	    {
		if (DefaultDBReference.sameReference(
			entry.getToReference(), entry.getFromReference()))
		{
		    throw new NotApplicableDataWarning("No reference to self "
			    + "allowed!");
		}
		if (isInsert)
		{
		    RowItem ri = new RowItem(getTableName(), getIDColumn(),
			    generateNewID());
		    ri.setProperty(fromColumn, entry.getToReference()
			    .getReferenceID());
		    ri.setProperty(toColumn, entry.getFromReference()
			    .getReferenceID());
		    ri.setProperty(commentColumn, entry.getComment());
		    helper.insert(ri);
		}
		else
		{
		    HashMap<String, Object> restrictions
			= new HashMap<String, Object>();
		    restrictions.put(fromColumn, entry.getToReference()
			    .getReferenceID());
		    restrictions.put(toColumn, entry.getFromReference()
			    .getReferenceID());
		    helper.update(getTableName(), commentColumn,
			    entry.getComment(), restrictions);
		}
		super.verifyBeforeStore(entry, isInsert);
	    }

	    @Override
	    public void verifyBeforeDelete(Object id) throws DatabaseException,
		    SQLException
	    {
		HashMap<String, Object> row
		    = helper.getRow(getTableName(), getIDColumn(), id);
		if (row == null)
		{
		    return;
		}
		HashMap<String, Object> restrictions
		    = new HashMap<String, Object>();
		restrictions.put(toColumn, row.get(fromColumn));
		restrictions.put(fromColumn, row.get(toColumn));
		helper.deleteRows(getTableName(), restrictions);
		super.verifyBeforeDelete(id);
	    }
	};

	final RelationshipStore<T> rs = new RelationshipStore<T>(db, mapper, type);
	rs.setToClass(entriesWhoAreFriendsClass);
	rs.setFromClass(entriesWhoAreFriendsClass);
	rs.setDefaultRelationType(FriendsEntry.TYPE);
	rs.setPreventSameRelation(true);
	this.store = rs;
	setDeleteEntriesIndividually(false);
	setPreStoreHandler(new Handler<T, DatabaseException>()
		{
		    @Override
		    public void handle(Object callbackSource, T entry)
			    throws DatabaseException
		    {
			HashMap<RelationshipManager.Column, Object> map
			    = new HashMap<RelationshipManager.Column, Object>();
			map.put(RelationshipManager.Column.FROM_ID,
			        entry.getFromReference().getID());
			map.put(RelationshipManager.Column.TO_ID,
			        entry.getToReference().getID());

			int count = rs.countRelations(map);
			if (count > 0)
			{
			    throw new NotApplicableDataWarning(
				    "This relationship already exists.");
			}
		    }
		});
    }
}
