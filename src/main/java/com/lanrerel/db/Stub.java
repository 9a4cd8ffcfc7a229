package com.lanrerel.db;

import com.lanrerel.Warning;
import com.lanrerel.util.DetailedString;
import com.lanrerel.util.Misc;
import com.lanrerel.util.PatternExtractor;
import com.lanrerel.util.Strings;
import com.lanrerel.util.UniversalComparator;

import java.util.concurrent.Callable;

/**
 * A mere database reference that simply stores the ID, class
 * and arbitrary descriptional display value of the refered entry. 
 * Stubs serve for situations where you do not want
 * to or cannot read in the complete instance from the database.
 * Stubs may be used for
 * <ul>
 * <li>list displays</li>
 * <li>keys in DB mappings</li>
 * </ul>
 * <p>
 * Note that the display value may change for a database entry
 * if been altered by other users without your knowledge.<br>
 * <ul>
 * <li>You can always use {@link #getOriginalInstance(Database) getOriginalInstance}() 
 * to load a full database entry.</li>
 * </ul> 
 * 
 * @param <T> any class implementing {@link DBEntry}
 *
 */
public class Stub<T extends DBEntry>
extends AbstractDBEntry
implements Comparable<Stub<?>>, DBReference, DetailedString {
	
	private static final long serialVersionUID = -7221862169113972155L;
	
	/**
	 * Final and checked for null in the constructor, so equals, refersTo and getReferenceClass
	 * never see a null class.
	 */
	private final Class<T> originalClass;
	
	/**
	 * Used only for display and ordering; equals ignores it.
	 */
	private Object displayValue;
	
	/**
	 * Constructs a new stub for the given parameters.
	 * @param id the ID of the referenced entry
	 * @param displayValue as display value of the new object
	 * @param originalClass the class of the referenced entry
	 * @throws NullPointerException if the class is <code>null</code>
	 */
	public Stub(Object id, Object displayValue, Class<T> originalClass) {
		super(id);
		if (originalClass == null)
			throw new NullPointerException();
		
		this.displayValue = displayValue;
		this.originalClass = originalClass;
	}
	
	/*
	 *** convenience methods ***
	 */
	
	/**
	 * Converts the given entry into a stub.
	 * @return <code>null</code> if <code>entry</code> is null
	 */
	@Warning("this unchecked call may actually contain a stub of ? extends T")
	public static <T extends DBEntry> Stub<T> asStub(T entry) {
		if (entry == null)
			return null;
		
		// Uses the runtime class, which may be a subclass of T. Since castStub, equals and
		// refersTo compare classes exactly, such a stub does not match the superclass.
		return new Stub<T>(entry.getID(), entry.toString(), (Class<T>) entry.getClass());
	}
	
	public static <T extends DBEntry> PatternExtractor<T,Stub<T>> getStubExtractor() {
		return new PatternExtractor<T,Stub<T>>() {

			public Stub<T> extractPattern(T entry) {
				return Stub.asStub(entry);
			}
		};
	}

	public static PatternExtractor<Stub<?>,Object> getIDExtractor() {
		return new PatternExtractor<Stub<?>,Object>() {

			public Object extractPattern(Stub<?> stub) {
				return stub.getID();
			}
		};
	}
	
	
	/**
	 * Creates a new stub instance.
	 * @param id the ID of the referenced entry
	 * @param displayValue any object as display value of the new object
	 * @param originalClass the class of the referenced entry
	 * @throws NullPointerException if the class is <code>null</code>
	 */	
	public static <T extends DBEntry> Stub<T> makeStub(Object id, Object displayValue, Class<T> originalClass) {
		return new Stub<T>(id, displayValue, originalClass);
	}

	/**
	 * Creates/casts the given reference to a stub instance.
	 * No matter what class <code>ref.</code>{@linkplain DBReference#getReferenceClass() getReferenceClass}() 
	 * returns, the new stub will return the same class.
	 * @param ref any reference containing ID and class
	 * @return <code>null</code> if <code>ref</code> is null or empty, 
	 * the <code>ref</code> if it is already a stub or a new stub, both providing
	 * the same reference ID, reference string and reference class in <code>ref</code>.
	 */
	public static Stub<?> makeStub(DBReference ref) {
		if (ref == null)
			return null;

		// An existing stub is returned itself, not a copy, so setDisplayValue on the result also
		// changes ref.
		if (ref instanceof Stub)
			return (Stub<?>) ref;

		// A reference that DefaultDBReference treats as empty yields null instead of a stub.
		if (DefaultDBReference.isEmpty(ref))
			return null;
		
		// Raw type because getReferenceClass only returns a wildcard class.
		return new Stub(ref.getReferenceID(), ref.getReferenceString(), ref.getReferenceClass());
	}
	
	public static <T extends DBEntry> Stub<T> makeStub(DBReference ref, Class<T> type)
	throws ClassCastException {
		return castStub(makeStub(ref), type);
	}
	

	/**
	 * Performs a (safe) cast of <code>stub</code> if and only if
	 * its original class is the same as the given class argument <code>t</code>.
	 * @throws ClassCastException if the original class of <code>stub</code> is not <code>t</code>
	 * @return <code>stub</code> if it is already the requested instance
	 */
	@SuppressWarnings("unchecked")
	public static <T extends DBEntry> Stub<T> castStub(Stub<?> stub, Class<T> t)
	throws ClassCastException {
		if (stub == null)
			return null;
		
		// Exact class equality, not assignability: a stub of a subclass cannot be cast to its
		// superclass type.
		if (!stub.getOriginalClass().equals(t))
			throw new ClassCastException("wrong class: " + stub.getOriginalClass());
		
		return (Stub<T>) stub;
	}
	
	/**
	 * Verifies that <code>stub</code> represents an instance of <code>type</code>.
	 * @throws IllegalArgumentException if <code>stub</code> is <code>null</code> or
	 * it has the wrong class
	 * provided by its {@linkplain DBReference#getReferenceClass() reference class}
	 * @return <code>stub</code> if the check was successful
	 */
	public static <T extends DBEntry> Stub<T> verify(Stub<?> stub, Class<T> type)
	throws IllegalArgumentException {
		if (stub == null)
			throw new IllegalArgumentException("no stub given");

		// A mismatch is reported as IllegalArgumentException here. The reference class equals the
		// original class, so the following castStub cannot throw.
		if (!stub.getReferenceClass().equals(type))
			throw new IllegalArgumentException("wrong type; expected " + type + " got " + stub.getReferenceClass());

		return Stub.castStub(stub, type);
	}
	
	public Object getDisplayValue() {
		return displayValue;
	}
	
	public synchronized void setDisplayValue(Object displayValue) {
		this.displayValue = displayValue;
	}

	/**
	 * Orders by display value, then by ID; the class is not considered. Equal stubs with different
	 * display values therefore compare non-zero, and stubs of different classes with the same ID
	 * and display value compare as 0. A null argument throws NullPointerException.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	@Override
	public int compareTo(Stub<?> stub) {
		UniversalComparator comp = UniversalComparator.getDefaultInstance();
		int c = comp.compare(displayValue, stub.displayValue);
		if (c != 0)
			return c;
		
		return comp.compare(getID(), stub.getID());
	}

	@Override
	public String toString() {
		return getReferenceString();
	}

	public String toDetailedString() {
		return getClass().getName() + '@' + System.identityHashCode(this) + '\n'
		+ "reference id:     " + getID() + '\n'
		+ "reference class:  " + originalClass.getName() + '\n'
		+ "reference string: " + displayValue;
	}

	
	/*
	 * Business methods:
	 */
	
	/**
	 * @return the class this stub demands to be assigned
	 */
	public final Class<T> getOriginalClass() {
		return originalClass;
	}
	
	
	/**
	 * The display value may change without notifying you!
	 * Reloads the display value via {@link #reloadDisplayValue(Database)}
	 * if the reference string is empty.
	 */
	public synchronized void ensureReferenceString(Database<?> db) throws DatabaseException {
		// Empty means a null display value or one whose toString is empty.
		if (Strings.isEmpty(getReferenceString())) {
			reloadDisplayValue(db);
		}
	}

	/**
	 * The display value may change without notifying you!
	 * Reloads the display value via {@link #reloadDisplayValue(DBClassStore)}
	 * if the reference string is empty.
	 */
	public synchronized void ensureReferenceString(DBClassStore<T> store) throws DatabaseException {
		if (Strings.isEmpty(getReferenceString())) {
			reloadDisplayValue(store);
		}
	}

	
	/**
	 * Creates a new up-to-date stub for the same reference
	 * from the store of the original class in the given database.
	 * @return the up-to-date stub
	 * @see #reloadInstance(DBClassStore)
	 */
	public synchronized Stub<T> reloadInstance(Database<?> db) throws DatabaseException {
		// The store is looked up by the original class, so the fresh stub comes from the same
		// entry class.
		return db.getStore(getOriginalClass()).getStub(this.getReferenceID());
	}

	/**
	 * Creates a new up-to-date stub for the same reference
	 * from the given store.
	 * @return the up-to-date stub
	 * @see #reloadInstance(Database)
	 */
	public synchronized Stub<T> reloadInstance(DBClassStore<T> store) throws DatabaseException {
		return store.getStub(this.getReferenceID());
	}
	
	
	/**
	 * Replaces the display value with the one of a freshly loaded stub.
	 * @see #reloadInstance(Database)
	 */
	public synchronized void reloadDisplayValue(Database<?> db)
	throws DatabaseException {
		displayValue = reloadInstance(db).displayValue;
	}

	/**
	 * Replaces the display value with the one of a freshly loaded stub.
	 * @see #reloadInstance(DBClassStore)
	 */
	public synchronized void reloadDisplayValue(DBClassStore<T> store)
	throws DatabaseException {
		displayValue = reloadInstance(store).displayValue;
	}

	
	/**
	 * Loads the real entry referenced by this stub from the DB
	 * within a transaction and returns it.
	 */
	public T getOriginalInstance(final Database<?> db) throws DatabaseException {
		Callable<T> call = new Callable<T>() {

			public T call() throws DatabaseException {
				return db.getStore(originalClass).getEntry(Stub.this.getID());
			}

		};
		// The load runs inside the database's transaction, since the store is accessed through
		// DBUtils.runInTransaction.
		return DBUtils.runInTransaction(call, db.getTransaction(), false);
	}
	
	
	/**
	 * Loads the real entry referenced by this stub from the given store
	 * within a transaction and returns it.
	 */
	public T getOriginalInstance(final DBClassStore<T> store) throws DatabaseException {
		Callable<T> call = new Callable<T>() {

			public T call() throws DatabaseException {
				return store.getEntry(Stub.this.getID());
			}

		};
		return DBUtils.runInTransaction(call, store.getDatabase().getTransaction(), false);
	}
 
	/**
	 * Two stubs are <b>equal</b> if their IDs are equal and their
	 * {@link #getOriginalClass() original classes} are the same.
	 * Display values <i>do not count</i>!
	 */
	@Override
	public boolean equals(Object obj) {
		// Only ID and original class count; Misc.same compares the classes.
		if (!(obj instanceof Stub<?>))
			return false;
		
		if (!getID().equals(((Stub<?>) obj).getID()))
			return false;
		
		if (!Misc.same(getOriginalClass(), ((Stub<?>) obj).getOriginalClass()))
			return false;
		
		return true;
	}
	
	/**
	 * Tests this stub and any entry for referencing the same
	 * database entry by comparing class and ID.
	 */
	public final boolean refersTo(DBEntry entry) {
		// Requires the exact runtime class of entry, so an entry of a subclass does not match. A
		// null entry throws NullPointerException.
		if (!originalClass.equals(entry.getClass()))
			return false;
		
		if (!getID().equals(entry.getID()))
			return false;
		
		return true;
	}
	
	
	/**
	 * Tests the two references for equalness.
	 * Reference ID <i>and</i> class must be the same.
	 */
	public final boolean isSameReference(DBReference ref) {
		return isSameReference(this, ref);
	}
	
	/**
	 * Tests the two references for equalness.
	 * Reference ID <i>and</i> class must be the same.
	 */
	public static boolean isSameReference(DBReference ref1, DBReference ref2) {
		return DefaultDBReference.sameReference(ref1, ref2);
	}


	@Override
	public final Object getReferenceID() {
		return getID();
	}

	@SuppressWarnings("unchecked")
	@Override
	public final Class<? extends DBEntry> getReferenceClass() {
		return getOriginalClass();
	}

	@Override
	public String getReferenceString() {
		// Never returns null. A null display value becomes "", which ensureReferenceString treats
		// as missing.
		return displayValue == null ? "" : displayValue.toString();
	}
	
	
}
