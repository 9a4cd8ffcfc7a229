/*
 * Stores CalendarEntry objects in a main table and their key/value properties in a second table.
 * All table and column names come from the Properties passed to the constructor. Writes go through
 * scrollable, updatable JDBC result sets: updateRow() stages an entry's fields in the current row,
 * and updateProperties() deletes the entry's property rows and inserts them again. New IDs are
 * max(id)+1. The methods that use JDBC are synchronized on the instance, wrap SQLException in
 * DatabaseException and close every statement they create. close() closes the shared connection.
 */
package com.lanrerel.calendar;

import com.lanrerel.db.DatabaseException;
import com.lanrerel.util.Filter;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Properties;

public class SQLCalendarDB implements CalendarDB
{
	/**
	 * Joins the category names into the single category column.
	 */
	public static final String catSeparator = "\t";

	/**
	 * One connection shared by all methods; the instance lock serializes their use of it.
	 */
	protected Connection con;

	// ---------------------------------------------------------------
	// * table and column names
	// ---------------------------------------------------------------
	protected String tableName;

	protected String idField;

	protected String titleField;

	protected String locationField;

	protected String descriptionField;

	protected String beginDateField;

	protected String endDateField;

	protected String confirmField;

	protected String cancelField;

	protected String createdField;

	protected String updatedField;

	protected String categoryField;

	protected String propsTableName;

	protected String propsIdField;

	protected String propsKeyField;

	protected String propsValueField;

	// ---------------------------------------------------------------

	public SQLCalendarDB(Connection con, Properties props)
	{
		this.con = con;

		// These names are joined straight into SQL text; only ID values are bound as parameters.
		this.tableName = props.getProperty("tableName");
		this.idField = props.getProperty("idField");
		this.titleField = props.getProperty("titleField");
		this.locationField = props.getProperty("locationField");
		this.descriptionField = props.getProperty("descriptionField");
		this.beginDateField = props.getProperty("beginDateField");
		this.endDateField = props.getProperty("endDateField");
		this.confirmField = props.getProperty("confirmField");
		this.cancelField = props.getProperty("cancelField");
		this.categoryField = props.getProperty("categoryField");

		this.propsTableName = props.getProperty("propsTableName");
		this.propsIdField = props.getProperty("propsIdField");
		this.propsKeyField = props.getProperty("propsKeyField");
		this.propsValueField = props.getProperty("propsValueField");

		this.createdField = props.getProperty("createdField");
		this.updatedField = props.getProperty("updatedField");
	}

	// ---------------------------------------------------------------

	@Override
	public synchronized boolean containsEntry(CalendarEntry entry)
			throws DatabaseException
	{
		try
		{
			// Read-only lookup by ID; true if any row has that ID.
			ResultSet set = getRowFor(entry, false);
			try
			{
				return set.next();
			}
			finally
			{
				// Closing the statement also closes its result set.
				set.getStatement().close();
			}
		}
		catch (SQLException ex)
		{
			throw new DatabaseException(ex);
		}
	}

	@Override
	public synchronized void updateEntry(CalendarEntry entry)
			throws CalendarException, DatabaseException
	{
		try
		{
			ResultSet set = getRowFor(entry, true);
			try
			{
				// A missing row throws before any column or property is touched.
				if (!set.next())
					throw new CalendarException("no such entry: " + entry.getID());
				updateRow(set, entry);
				// Order matters: updateRow() only stages values, updateProperties() rewrites the
				// property rows through its own statements, and set.updateRow() then writes the
				// staged values to the main row.
				updateProperties(set, entry);
				set.updateRow();
			}
			finally
			{
				set.getStatement().close();
			}
		}
		catch (SQLException ex)
		{
			throw new DatabaseException(ex);
		}
	}

	@Override
	public synchronized CalendarEntry insertEntry(CalendarEntry entry)
			throws DatabaseException
	{
		try
		{
			// If the largest ID is 41, the new ID is 42. On an empty table max() is SQL NULL,
			// getInt returns 0, and the first ID is 1.
			int id = generateNewID();
			// The caller must use the returned entry, which carries the new ID.
			entry = new CalendarEntry(id, entry);

			Statement stmt = con.createStatement(
					ResultSet.TYPE_SCROLL_SENSITIVE,
					ResultSet.CONCUR_UPDATABLE);

			try
			{
				// The whole table is selected only to get an updatable result set with an insert
				// row; no rows are read.
				ResultSet set = stmt.executeQuery("select * from " + tableName);
				set.moveToInsertRow();
				set.updateInt(idField, id);
				updateRow(set, entry);
				// The main row goes in before the properties, so property rows refer to an ID that
				// already exists.
				set.insertRow();
				updateProperties(set, entry);
			}
			finally
			{
				stmt.close();
			}
			return entry;
		}
		catch (SQLException ex)
		{
			throw new DatabaseException(ex);
		}
	}

	protected synchronized int generateNewID() throws SQLException
	{
		String q = "select max(" + this.idField + ") from " + tableName;
		Statement stmt = con.createStatement();
		int id;
		try
		{
			ResultSet rs = stmt.executeQuery(q);
			rs.next();
			id = rs.getInt(1);
		}
		finally
		{
			stmt.close();
		}
		++id;
		return id;
	}

	@Override
	public synchronized boolean deleteEntry(CalendarEntry entry)
			throws DatabaseException
	{
		try
		{
			// Property rows are removed before the main row.
			String q = "delete from " + propsTableName;
			q += " where ((" + propsIdField + "=?))";
			PreparedStatement pst = con.prepareStatement(q,
					ResultSet.TYPE_SCROLL_SENSITIVE,
					ResultSet.CONCUR_UPDATABLE);
			try
			{
				pst.setObject(1, entry.getID());
				pst.executeUpdate();
			}
			finally
			{
				pst.close();
			}

			q = "delete from " + tableName;
			q += " where ((" + idField + "=?))";
			pst = con.prepareStatement(q, ResultSet.TYPE_SCROLL_SENSITIVE,
					ResultSet.CONCUR_UPDATABLE);
			int r;
			try
			{
				pst.setObject(1, entry.getID());
				r = pst.executeUpdate();
			}
			finally
			{
				pst.close();
			}
			// True only when exactly one main row was deleted; the property rows are deleted
			// either way.
			return (r == 1);
		}
		catch (SQLException ex)
		{
			throw new DatabaseException(ex);
		}
	}

	@Override
	public synchronized Collection<CalendarEntry> getEntries(
			Filter<CalendarEntry> filter) throws DatabaseException
	{
		try
		{
			ArrayList<CalendarEntry> list = new ArrayList<CalendarEntry>();
			SQLCalendarEntryIterator i = new SQLCalendarEntryIterator(this,
					filter);
			try
			{
				while (i.hasNext())
					list.add(i.next());
				// hasNext() and next() cannot throw checked exceptions, so the iterator records a
				// failure and it is rethrown here. No partial list is returned once a failure has
				// been recorded.
				if (i.getException() != null)
					throw i.getException();
				return list;
			}
			finally
			{
				// Runs on every path, including a rethrown failure.
				i.close();
			}
		}
		catch (SQLException ex)
		{
			throw new DatabaseException(ex);
		}
		catch (IOException ex)
		{
			throw new DatabaseException(ex);
		}
	}

	// ---------------------------------------------------------------

	private synchronized ResultSet getRowFor(CalendarEntry entry, boolean rw)
			throws SQLException
	{
		String q = "select * from " + tableName + " where (" + idField + " =?)";
		PreparedStatement ps = con.prepareStatement(q,
				ResultSet.TYPE_SCROLL_SENSITIVE,
				rw ? ResultSet.CONCUR_UPDATABLE : ResultSet.CONCUR_READ_ONLY);
		ps.setObject(1, entry.getID());
		return ps.executeQuery();
	}

	private synchronized void updateRow(ResultSet set, CalendarEntry entry)
			throws SQLException
	{
		// TODO: isRecurrent, RecurrenceField

		set.updateString(titleField, entry.getTitle());
		// Null description, end time and location are written as SQL NULL.
		if (entry.getDescription() != null)
			set.updateString(descriptionField, entry.getDescription());
		else
			set.updateNull(descriptionField);
		set.updateTimestamp(beginDateField, new Timestamp(entry.getBeginTime()
				.getTime()));
		if (entry.getEndTime() != null)
			set.updateTimestamp(endDateField, new Timestamp(entry.getEndTime()
					.getTime()));
		else
			set.updateNull(endDateField);
		if (entry.getLocation() == null)
			set.updateNull(locationField);
		else
			set.updateString(locationField, entry.getLocation());
		set.updateBoolean(confirmField, entry.isConfirmed());
		set.updateBoolean(cancelField, entry.isCanceled());

		StringBuilder buf = new StringBuilder();
		// Categories ["work","home"] give "work\thome"; an entry with no categories gets an empty
		// string, not NULL.
		for (String c : entry.getCategories())
		{
			if (buf.length() > 0)
				buf.append(catSeparator);
			buf.append(c);
		}
		set.updateString(categoryField, buf.toString());

		// Both timestamps are copied from the entry rather than set by the database.
		set.updateTimestamp(createdField, new Timestamp(entry.creationTime()));
		set.updateTimestamp(updatedField, new Timestamp(entry.lastUpdated()));
	}

	private synchronized void updateProperties(ResultSet set,
			CalendarEntry entry) throws SQLException
	{
		// delete old properties
		String q = "delete from " + propsTableName;
		// Every property row of the entry is deleted, so an entry with no properties ends with
		// none.
		q += " where (" + propsIdField + " = ?)";
		PreparedStatement pst = con.prepareStatement(q,
				ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE);
		try
		{
			pst.setObject(1, entry.getID());
			pst.executeUpdate();
		}
		finally
		{
			pst.close();
		}

		// now re-insert all current properties from entry
		q = "select * from " + propsTableName;
		q += " where (" + propsIdField + " = ?)";
		pst = con.prepareStatement(q, ResultSet.TYPE_SCROLL_SENSITIVE,
				ResultSet.CONCUR_UPDATABLE);
		try
		{
			pst.setObject(1, entry.getID());
			ResultSet rs = pst.executeQuery();

			for (Object key : entry.getPropertyKeys())
			{
				rs.moveToInsertRow();

				rs.updateObject(propsIdField, entry.getID());
				rs.updateString(propsKeyField, key.toString());
				// Keys and values are stored as their toString() text.
				rs.updateString(propsValueField, entry.getProperty(key).toString());

				rs.insertRow();
			}
		}
		finally
		{
			pst.close();
		}
	}

	// ---------------------------------------------------------------
	// * Alerts
	// ---------------------------------------------------------------

	@Override
	public synchronized Collection<Alert> getActiveAlerts()
			throws DatabaseException
	{
		throw new Error();
	}

	@Override
	public synchronized Collection<Alert> getAlerts(Filter<Alert> filter)
			throws DatabaseException
	{
		throw new Error();
	}

	@Override
	public synchronized void insertAlert(Alert alert) throws DatabaseException,
			CalendarException
	{
		throw new Error();
	}

	@Override
	public synchronized void updateAlert(Alert alert) throws DatabaseException,
			CalendarException
	{
		throw new Error();
	}

	// ---------------------------------------------------------------

	@Override
	public synchronized void close() throws DatabaseException
	{
		try
		{
			// The shared connection is closed, and later calls fail with DatabaseException.
			con.close();
		}
		catch (SQLException ex)
		{
			throw new DatabaseException(ex);
		}
	}
}
