package com.lanrerel.db;

import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Implements a database entry header.
 */
public class EntryHeader<T extends DBEntry> extends PropertyEntryImpl implements DBReference {

	private static final long serialVersionUID = -4956874533409680208L;
	private final Class<T> entryType;
	private String displayProperty;

	/**
	 * Constructs a new instance with the given entry type and ID.
	 * 
	 * @param entryType
	 *            the entry type
	 * @param id
	 *            the entry's ID
	 */
	public EntryHeader(Class<T> entryType, Object id) {
		// No initial properties are passed.
		this(entryType, id, null);
	}

	/**
	 * Constructs a new instance with the given entry type, ID and properties.
	 * 
	 * @param entryType
	 *            the entry type
	 * @param id
	 *            the entry's ID
	 * @param properties
	 *            the properties
	 */
	public EntryHeader(Class<T> entryType, Object id,
			Map<String, ?> properties) {
		super(id, properties);
		// entryType is required because equals, asStub and getReferenceClass dereference or return
		// it.
		if (entryType == null)
			throw new NullPointerException("entryType must not be null");
		this.entryType = entryType;
	}

	/**
	 * The property that is used when toString() is called. If no property is
	 * set (null), then toString calls super.toString().
	 * 
	 * @return the property that defines the toString() method
	 */
	public synchronized String getDisplayProperty() {
		return displayProperty;
	}

	/**
	 * Sets the property used for toString(). A property of null indicates that
	 * the super.toString() method is used.
	 * 
	 * @param displayProperty the property that defines the toString() method
	 */
	public synchronized void setDisplayProperty(String displayProperty) {
		this.displayProperty = displayProperty;
	}

	/**
	 * If a display property has been set, then the value of
	 * <code>getProperty(displayProperty)</code> is returned as a String.
	 * Otherwise calls super.toString().
	 * 
	 * @return the value of the property
	 */
	@Override
	public String toString() {
		// If displayProperty names a property with no value, String.valueOf yields "null" rather
		// than falling back to super.toString().
		return displayProperty == null ? super.toString() : String.valueOf(getProperty(displayProperty));
	}

	/**
	 * Retrieves the entry that is referenced by this header by using the
	 * current transaction.
	 * 
	 * @return the entry (not a stub or a header)
	 * @param db the database that is used to retrieve the entry
	 * @throws DatabaseException if the command fails
	 */
	public T getReferenceEntry(final Database<?> db) throws DatabaseException {
		// The lookup is wrapped in a Callable so that DBUtils.runInTransaction can run it under
		// db's current transaction.
		Callable<T> call = new Callable<T>() {
			@Override
			public T call() throws DatabaseException {
				return db.getStore(entryType).getEntry(EntryHeader.this.getID());
			}
		};
		return DBUtils.runInTransaction(call, db.getTransaction(), false);
	}

	@Override
	public boolean equals(Object obj) {
		if (!super.equals(obj)) {
			return false;
		}
		// Headers with equal IDs but different entry types are not equal.
		return ((EntryHeader<?>) obj).entryType.equals(entryType);
	}

	/**
	 * Converts this header to a corresponding stub.
	 * 
	 * @see Stub
	 * 
	 * @return a representation of this header as a stub
	 */
	public Stub<T> asStub() {
		// The stub's reference string is toString(), so it depends on the display property at the
		// moment of the call.
		return new Stub<T>(getReferenceID(), getReferenceString(), entryType);
	}

    @Override
	public Class<T> getReferenceClass() {
		return entryType;
	}

    @Override
	public Object getReferenceID() {
		return getID();
	}

    @Override
	public String getReferenceString() {
		return toString();
	}
}
