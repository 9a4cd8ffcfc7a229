/*
 * Reads the rows of a calendar table one at a time as CalendarEntry objects, through the
 * getNextElement hook of AbstractIterator. Each row's columns are matched by name against the
 * field names held by SQLCalendarDB. A second query on the properties table then fills the entry's
 * key/value properties, and the optional filter decides whether the entry is returned. The first
 * constructor runs its own select over the whole table; the second wraps a result set the caller
 * already has. An SQLException is kept for getException and then rethrown.
 */
package com.lanrerel.calendar;

import com.lanrerel.util.AbstractIterator;
import com.lanrerel.util.Filter;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;
import java.util.StringTokenizer;

public class SQLCalendarEntryIterator extends AbstractIterator<CalendarEntry> {
	private SQLCalendarDB db;
	private Filter<CalendarEntry> filter;
	private ResultSet set;
	private Statement stmt;
	/**
	 * Counted once at construction; the row loop runs from 1 to this count because JDBC columns
	 * start at 1.
	 */
	private int columns;
	private SQLException ex = null;
	/**
	 * When true, running out of rows closes the result set and its statement; the second
	 * constructor lets a caller keep them open.
	 */
	private boolean closeOnEnd = true;
	
	public SQLCalendarEntryIterator(SQLCalendarDB db,Filter<CalendarEntry> filter) 
																throws SQLException {
		this.db = db;
		this.filter = filter;
		stmt= db.con.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
		set = stmt.executeQuery("select * from "+db.tableName);
		
		columns = set.getMetaData().getColumnCount();
	}

	public SQLCalendarEntryIterator(SQLCalendarDB db, ResultSet set,Filter<CalendarEntry> filter,boolean closeOnEnd) 
																throws SQLException {
		this.db = db;
		this.set = set;
		// The statement is taken from the result set so both can be closed together at the end.
		stmt = set.getStatement();
		this.filter = filter;
		this.closeOnEnd = closeOnEnd;
		columns = set.getMetaData().getColumnCount();
	}

	public SQLException getException() {
		return ex;
	}

	public ResultSet getResultSet() {
		return set;
	}

	@Override
	protected CalendarEntry getNextElement() throws SQLException {
		try {
			while (set.next()) {
	
				// These defaults stay for any column the table lacks: id 0, null text and dates,
				// false flags, 0 for the times.
				int id = 0;
				String title= null;
				String location= null;
				String description= null;
				Date begin= null;
				Date end= null;
				boolean confirmed= false;
				boolean canceled= false;
				long created = 0;
				long updated = 0;
				String cat= null;
				
				for (int i = 1; i <= columns; i++) {
					String columnName = set.getMetaData().getColumnName(i);
					
					// A column that matches none of the configured names is ignored; if two
					// configured names are equal, only the first matching branch reads that
					// column.
					if (columnName.equals(db.idField))
						id = set.getInt(i);
					else if (columnName.equals(db.titleField))
						title= set.getString(i);
					else if (columnName.equals(db.locationField))
						location= set.getString(i);
					else if (columnName.equals(db.descriptionField))
						description= set.getString(i);
					else if (columnName.equals(db.beginDateField))
						begin= set.getTimestamp(i);
					else if (columnName.equals(db.endDateField))
						end= set.getTimestamp(i);
					else if (columnName.equals(db.confirmField))
						confirmed= set.getBoolean(i);
					else if (columnName.equals(db.cancelField))
						canceled= set.getBoolean(i);
					else if (columnName.equals(db.categoryField))
						cat = set.getString(i);
					else if (columnName.equals(db.createdField))
						created = timeOf(set.getTimestamp(i));
					else if (columnName.equals(db.updatedField))
						updated = timeOf(set.getTimestamp(i));
					
				}
	
				CalendarEntry entry = new CalendarEntry(id, begin, end, title, location, description);
				entry.setConfirmed(confirmed);
				entry.setCanceled(canceled);
				// categories are stored tab-separated in a single column
				if (cat!= null) {
					// For example "work\thome" gives two categories; StringTokenizer skips the
					// empty token between two tabs in a row.
					StringTokenizer st = new StringTokenizer(cat,"\t");
					while (st.hasMoreTokens())
						entry.addCategory(st.nextToken());
				}
				
				// One extra query runs for each row, keyed by the entry's id; key and value
				// columns are read by name.
				String q= "select * from "+db.propsTableName+ " where ("+db.propsIdField+" = ?)";
				PreparedStatement pst= db.con.prepareStatement(q);
				pst.setObject(1, entry.getID());
				ResultSet rs= pst.executeQuery();
				while (rs.next()) {
					entry.setProperty(rs.getString(db.propsKeyField), rs.getString(db.propsValueField));
				}
				pst.close();

				// created and updated are assigned before the filter runs, so the filter
				// sees the stored values.
				entry.created = created;
				entry.updated = updated;
				// A rejected row is skipped and the loop moves on to the next row.
				if ((filter == null) || filter.accept(entry)) {
					return entry;
				}
			}
			// Once the rows are exhausted, the result set and statement are closed (if closeOnEnd)
			// and null is returned.
			if (closeOnEnd) {
				set.close();
				if (stmt != null)
					stmt.close();
			}
			// getResultSet returns null once the rows are exhausted.
			set = null;
			return null;
		} catch (SQLException ex) {
			// Kept so getException reports the failure after it has been thrown.
			this.ex = ex;
			throw ex;
		}
	}

	private static long timeOf(Date d) {
		// A null timestamp maps to 0.
		return d == null ? 0 : d.getTime();
	}

}
