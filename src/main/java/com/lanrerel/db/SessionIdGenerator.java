package com.lanrerel.db;

import com.lanrerel.Warning;
import com.lanrerel.sql.ConnectionHelper;
import com.lanrerel.util.Converter;

import java.sql.Connection;
import java.util.HashMap;

/**
 * Generates IDs that are unique per session (=per application).
 * As within SQL, many databases support constructors
 * like AUTO_INCREMENT that simplify the generation of unique IDs
 * but only within a single session -- across multiple sessions they
 * are not suited to ensure uniqueness of all generated IDs.
 * <p>
 * However, this makes it hard when multiple users are working with the same
 * data or if their applications have been manually started at the same time
 * by the operator. In this case, both applications will generate the same
 * sequence of IDs unless each session uses its own unique prefix.
 */
public abstract class SessionIdGenerator implements IDFactory, Converter<Integer,String> {
	private final Database<?> db;
	
	private String sessionPrefix = null;
	/**
	 * Next number handed out by generateNewID; initNewSession resets it to 0.
	 */
	private int counter = 0;
	/**
	 * Expected within [Character.MIN_RADIX, Character.MAX_RADIX], i.e. 2..36. For example, counter
	 * 35 converts to "z" in radix 36 and to "35" in radix 10.
	 */
	private int radix;

	/**
	 * Constructs a new ID generator for producing unique per-session IDs
	 * using the default radix of 10 for number conversion.
	 * <p>
	 * Use {@link #SessionIdGenerator(Database, int)} if you want to choose a higher radix
	 * to spare characters, for example <code>Character.MAX_RADIX=36</code>.
	 * @param db the database who will hold the reference table
	 */
	public SessionIdGenerator(Database<?> db) {
		this(db, 10);
	}
	
	/**
	 * Constructs a new ID generator for producing unique per-session IDs.
	 * @param db the database to hold the reference table
	 * @param radix a value in the range <code>[Character.MIN_RADIX, Character.MAX_RADIX]</code>
	 * @see #convert(Integer)
	 * @see #convertBack(String)
	 */
	public SessionIdGenerator(Database<?> db, int radix) {
		this.db = db;
		this.radix = radix;
	}
	
	public int getRadix() {
		return radix;
	}

	/**
	 * Note that changing this radix breaks the consistency of all
	 * IDs generated so far; equality tests then will fail.
	 * @param radix the new radix value
	 */
	public synchronized void setRadix(int radix) {
		this.radix = radix;
	}

	/**
	 * Implement this method to choose a unique session prefix. It is called by
	 * {@link #initNewSession()} within a transaction.
	 * For instance, increment a value stored in a database table.
	 * The prefix should be unique across all sessions.
	 * @return any unique, run-dependent character sequence (without spaces!) as the session prefix
	 * @see #radix
	 * @throws DatabaseException if the prefix cannot be determined
	 */
	protected abstract String generateSessionPrefix() throws DatabaseException;
	
	/**
	 * Resets the internal session data manually. Always use this method if
	 * you know that some database operation has been rolled back 
	 * or otherwise the current session has been corrupted or outdated. 
	 * The next call to {@link #generateNewID()} will then either return the next
	 * {@link #convert(Integer) converted} number of the <code>counter</code> or 
	 * throw an exception.
	 * @param sessionPrefix the new prefix
	 * @param counter the first counter number to be used
	 * @param yesIKnowWhatIAmDoing if this is false, an exception will be thrown
	 * @throws IllegalArgumentException if <code>yesIKnowWhatIAmDoing</code> is false
	 */
	@Warning("using this method may result in non-unique IDs - YOU BETTER KNOW WHAT "
			+ "YOU'RE DOING HERE")
	public synchronized void setSessionDataManually(String sessionPrefix, int counter, boolean yesIKnowWhatIAmDoing) {
		if (!yesIKnowWhatIAmDoing)
			throw new IllegalArgumentException("better know what you're doing next time!");
		
		this.sessionPrefix = sessionPrefix;
		this.counter = counter;
	}
	
	/**
	 * Locks this generator first and then the shared transaction, so other users of the same
	 * transaction object cannot interleave their begin/commit with the prefix generation.
	 */
	public synchronized void initNewSession() throws DatabaseException {
		DBTransaction tx = db.getTransaction();

		synchronized (tx) {
			
		String newPrefix;
		
		try {
			tx.begin();
			newPrefix = generateSessionPrefix();
			tx.commit();
		} catch (DatabaseException ex) {
			// On failure the transaction is aborted and the old prefix and counter stay untouched.
			DBUtils.abort(tx);
			throw ex;
		}
		
		// don't update our internal state before commit successful:
		sessionPrefix = newPrefix;
		// Uniqueness rests on the new prefix alone, so the counter can safely restart at 0.
		counter = 0;
		
		}
	}

	
	public String getSessionPrefix() {
		return sessionPrefix;
	}

	public int getCounter() {
		return counter;
	}

	
	/**
	 * Calls {@link #generateNewID()}.
	 * @see #convert(Integer)
	 * @see #convertBack(String)
	 */
	@Override
	public Object generateNewID(Class<? extends DBEntry> entryClass) throws DatabaseException, IllegalArgumentException {
			// entryClass is ignored; all entry classes share one prefix and one counter.
			return generateNewID();
	}

	/**
	 * Converts the given integer to a string using the current radix.
	 * Does not change the object state.
	 * @param i an integer (not necessarily positive)
	 * @return the {@link Integer#toString(int, int) string representing the integer}
	 * according to the radix of this object.
	 */
	@Override
	public String convert(Integer i) {
		return Integer.toString(i, radix);
	}
	
	/**
	 * Converts the given string to an integer using the current radix.
	 * @param str a string (not necessarily positive)
	 * @return the {@link Integer#parseInt(String, int) integer represented by the string}
	 * according to the radix of this object.
	 * @throws IllegalArgumentException if the string does not contain a parsable integer for the current radix
	 */
	@Override
	public Integer convertBack(String str) throws IllegalArgumentException {
		try {
			return Integer.valueOf(str, radix);
		} catch (NumberFormatException ex) {
			throw new IllegalArgumentException(ex);
		}
	}

	/**
	 * Returns the next available ID. For going to load or insert an
	 * entry into the database, it is your responsibility to ensure that
	 * the generated ID does indeed not occur in the database.
	 * Generated IDs are sequences of the session prefix and
	 * a string representation of the current session counter number.
	 * They will have exactly the length of the session prefix
	 * plus the length of {@link #convert(Integer) convert}(<code>counter</code>). 
	 * @return a unique session ID (including the session tag)
	 * @throws IllegalStateException if {@link #initNewSession()} or
	 * {@link #setSessionDataManually(String, int, boolean)} has not been called previously
	 */
	public synchronized String generateNewID() throws IllegalStateException {
		// A null prefix means neither initNewSession nor setSessionDataManually has run yet.
		if (sessionPrefix == null)
			throw new IllegalStateException("session not initialized");
		
		// Post-increment returns the current counter and then advances it. With prefix "7-" in
		// radix 36, IDs run "7-0" ... "7-z", "7-10". Past Integer.MAX_VALUE the counter wraps to a
		// negative value, which convert renders with a leading minus sign.
		return sessionPrefix + convert(counter++);
	}
	
	/**
	 * Returns the database used for storing reference columns.
	 */
	public Database<?> getDatabase() {
		return db;
	}
	
	/**
	 * Increases the value in the reference column <code>valueColumn</code>
	 * for the record with <code>idColumn = value</code> and returns
	 * the value of the prefix as newly <b>reserved</b> value.
	 * <p>
	 * The returned character sequence thus contains the incremented
	 * value of <code>valueColumn</code> as well as the concatenated <code>separator</code>.
	 * If this row does not exist or its value cannot be parsed, a row will be inserted with
	 * <code>convert(0)</code> as new persisted value.
	 * </p>
	 * @param con the connection to the SQL database
	 * @param reftable the reference table name
	 * @param idColumn the name of the column storing the IDs of all records
	 * @param value the unique name of the record whose value shall be incremented
	 * @param valueColumn the name of the column storing the value to be incremented
	 * @param separator any character sequence appended after the number
	 * @return the newly retrieved session prefix
	 * @throws DatabaseException if accessing the reference table fails
	 */
	protected String generateSQLSessionPrefix(Connection con, String reftable, String idColumn, 
			String value, String valueColumn, String separator) throws DatabaseException {
		// The stored value is read and written in the current radix, so it must not change between
		// sessions. Example: the row holds "9" in radix 10, "10" is written back, and "10" +
		// separator is returned.
		ConnectionHelper helper = new ConnectionHelper(con);
		
		try {
		try {
			
		String session = (String) helper.getValue(reftable, idColumn, value, valueColumn);
		// A null or unparsable value makes convertBack throw IllegalArgumentException, which the
		// inner catch turns into a new row. A non-String value throws ClassCastException instead
		// and reaches the outer catch.
		int sessionNumber = convertBack(session);
		session = convert(sessionNumber+1);
		
		// store back into the reftable to guarantee new sessions
		helper.update(reftable, idColumn, value, valueColumn, session);
		
		return session + separator;
		
		} catch (IllegalArgumentException ex) {
			// if there is no usable row, create it starting with value==0
			String session = convert(0);
			HashMap<String,Object> map = new HashMap<String,Object>(2);
			map.put(idColumn, value);
			map.put(valueColumn, session);
			helper.insertRow(reftable, map);
			return session + separator;
		}
		
		} catch (Exception ex) {
			// Every failure, unchecked ones included, becomes a DatabaseException so that
			// initNewSession aborts its transaction.
			throw new DatabaseException(ex);
		}
	}
}
