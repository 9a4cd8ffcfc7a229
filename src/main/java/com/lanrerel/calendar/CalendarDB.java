package com.lanrerel.calendar;

import com.lanrerel.db.DatabaseException;
import com.lanrerel.util.Filter;

import java.io.Closeable;
import java.util.Collection;

/**
 * This interface provides access to a database that contains persistent calendar
 * data.
 */
public interface CalendarDB extends Closeable {
	/**
	 * Tests if the database contains an entry that equals
	 * the given parameter.
	 * 
	 * @param ce the calendar entry that should be compared to
	 * @return true if the database already contains the entry
	 * @throws DatabaseException if the database access fails
	 */
	boolean containsEntry(CalendarEntry ce) throws DatabaseException;
	
	/**
	 * Updates an existing calendar entry with the new
	 * parameter in the database.
	 * 
	 * @param ce the Entry that overwrites the database
	 * @throws CalendarException if the entry does not exist
	 * @throws DatabaseException if the database access fails
	 */
	void updateEntry(CalendarEntry ce) throws CalendarException, DatabaseException;
	
	/**
	 * Inserts a new entry into this database.
	 * 
	 * @param ce the entry that is inserted
	 * @return the new calendar entry 
	 * @throws DatabaseException if the database access fails
	 */
	CalendarEntry insertEntry(CalendarEntry ce) throws DatabaseException;
	
	/**
	 * Removes a the entry from the calendar.
	 * 
	 * @param ce the entry that is deleted
	 * @return true if the database has been changed
	 * @throws DatabaseException if the database access fails
	 */
	boolean deleteEntry(CalendarEntry ce) throws DatabaseException;
	
	/**
	 * Returns a collection of the calendar entries in the database that are 
	 * passed with the filter. Optionally, you can leave the filter field null 
	 * in order to access all calendar entries of the database.
	 * 
	 * @param filter the filter that is checked against the calendar entries
	 * @return the matching calendar entries
	 * @throws DatabaseException if the database access fails
	 */
	Collection<CalendarEntry> getEntries(Filter<CalendarEntry> filter) 
			throws DatabaseException;

	/**
	 * Returns a collection of all notifications that have been scheduled
	 * but that have not yet been acknowledged.
	 * 
	 * @return the available alerts
	 * @throws DatabaseException if the database access fails
	 */
	Collection<Alert> getActiveAlerts() throws DatabaseException;
	
	/**
	 * Returns a collection of all notifications - even the ones that have
	 * already been acknowledged.
	 * 
	 * @param filter an object that filters desired alert objects or null for all objects
	 * @return the alert table
	 * @throws DatabaseException if the database access fails
	 */
	Collection<Alert> getAlerts(Filter<Alert> filter) throws DatabaseException;

	/**
	 * Adds a new alert into the alert collection that has not been acknowledged
	 * when it is created in the database.
	 * 
	 * @param alert contains the new entries that are inserted 
	 * @throws CalendarException if the alert exists already
	 * @throws DatabaseException if the database access fails
	 */
	void insertAlert(Alert alert) throws CalendarException, DatabaseException;
	
	/**
	 * Updates the database with the provided alert so that the state between the
	 * alert object and the database remain synchronized. 
	 * 
	 * @param alert the updated alert object
	 * @throws CalendarException if the alert entry does not exist sofar
	 * @throws DatabaseException if the database access fails
	 */
	void updateAlert(Alert alert) throws CalendarException, DatabaseException;

	/**
	 * Closed the database and releases all locks. The database is
	 * no longer available for further access. 
	 * 
	 * @throws DatabaseException if the database access fails
	 */
	@Override
	void close() throws DatabaseException;
}
