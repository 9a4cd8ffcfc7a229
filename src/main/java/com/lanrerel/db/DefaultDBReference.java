/*
 * Implements a database reference as an immutable entry class and ID plus a mutable display
 * string, together with static helpers that work on any DBReference. A reference is empty when
 * both ID and class are null. Having one without the other is rejected by the main constructor,
 * and isEmpty throws InconsistentContentException for such a reference. Equality and hashing use
 * only the ID and class, so the display string can be filled later by ensureReferenceString, which
 * copies it from the store's stub, without changing the reference's identity. dereference loads
 * the entry inside a transaction, and getRefStringComparator orders references by their display
 * strings.
 */
package com.lanrerel.db;

import com.lanrerel.util.InconsistentContentException;
import com.lanrerel.util.Misc;
import com.lanrerel.util.Strings;

import java.util.Comparator;
import java.util.concurrent.Callable;

public class DefaultDBReference implements DBReference {
	
	private static final long serialVersionUID = -1416540175841175772L;
	
	private final Object referenceID;
	private final Class<? extends DBEntry> referenceClass;
	/**
	 * the only mutable field; it is excluded from equals, hashCode and sameReference.
	 */
	private String referenceString;
	
	/**
	 * shared empty reference with no ID, class or string; the casts pick the three-argument
	 * constructor.
	 */
	public static final DefaultDBReference EMPTY_REF = new DefaultDBReference((Object) null, (Class<?>) null, (String) null);

	/**
	 * reads the entry from the store to take its toString as the reference string, so this fails
	 * with the store's DatabaseException if the lookup fails.
	 */
	public DefaultDBReference(DBClassStore<?> store, Object referenceID) throws DatabaseException {
		this(referenceID, store.getEntryClass(), store.getEntry(referenceID).toString());
	}
	
	/**
	 * leaves the reference string null; ensureReferenceString can fill it later.
	 */
	public DefaultDBReference(Database<?> db, Object referenceID, Class<? extends DBEntry> referenceClass) {
		this(referenceID, referenceClass, (String) null);
	}
	
	/**
	 * enforces that ID and class are both set or both null, and that the class is a DBEntry
	 * subtype, which makes the unchecked cast below hold; for example (42, null, "x") throws
	 * "class missing for id 42".
	 */
	public DefaultDBReference(Object referenceID, Class<?> referenceClass, String referenceString) throws IllegalArgumentException {
		if ((referenceID == null) && (referenceClass != null))
			throw new IllegalArgumentException("id missing for class " + referenceClass.getName());
		if ((referenceID != null) && (referenceClass == null))
			throw new IllegalArgumentException("class missing for id " + referenceID);
		if ((referenceClass != null) && !DBEntry.class.isAssignableFrom(referenceClass))
			throw new IllegalArgumentException("not a DBEntry class: " + referenceClass);

		this.referenceID = referenceID;
		this.referenceClass = (Class<? extends DBEntry>) referenceClass;
		this.referenceString = referenceString;
	}
	
	/**
	 * copies the three values of any DBReference through the validating constructor, so a
	 * half-filled source reference raises IllegalArgumentException.
	 */
	public DefaultDBReference(DBReference ref) {
		this(ref.getReferenceID(), ref.getReferenceClass(), ref.getReferenceString());
	}
	
	/**
	 * builds an empty reference that still carries display text; isEmpty is true for it, but
	 * isAllNull is false when the text is non-null.
	 */
	public DefaultDBReference(String str) {
		this(null, null, str);
	}
	
	/**
	 * creates a reference to the given entry, using the entry's string form as reference string
	 */
	public static DefaultDBReference fromEntry(DBEntry entry) {
		// a null entry yields null, not EMPTY_REF.
		if (entry == null) 
			return null;
		else
			return new DefaultDBReference(entry.getID(), entry.getClass(), entry.toString());
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("DBReference:");
		// a null class prints as an empty name, while a null ID or string prints as "null";
		// EMPTY_REF gives "DBReference:class=;id=null;string=null".
		sb.append("class=" + ((referenceClass == null) ? "" : referenceClass.getName()));
		sb.append(";id=" + referenceID);
		sb.append(";string=" + referenceString);
		return sb.toString();
	}

	@Override
	public Object getReferenceID() {
		return referenceID;
	}

	@Override
	public Class<? extends DBEntry> getReferenceClass() {
		return referenceClass;
	}

	@Override
	public String getReferenceString() {
		return referenceString;
	}
	
	/**
	 * sets the reference string for this reference
	 */
	public void setReferenceString(String referenceString) {
		this.referenceString = referenceString;
	}
	
	/**
	 * does nothing for an empty reference or one whose string is already non-empty; otherwise it
	 * fetches the stub for the same class and ID from the database and copies the stub's reference
	 * string into this reference.
	 */
	public synchronized void ensureReferenceString(Database<?> db) throws DatabaseException {
		if (isEmpty()) return;
		
		if (Strings.isEmpty(getReferenceString())) {
			DBClassStore<? extends DBEntry> store = db.getStore(getReferenceClass());
			DBReference refStub = store.getStub(getReferenceID());

			setReferenceString(refStub.getReferenceString());
		}
	}
	
	/**
	 * returns without any lookup for empty references or references that already have a string;
	 * otherwise it delegates to the instance method of DefaultDBReference or Stub, and any other
	 * DBReference type raises UnsupportedOperationException.
	 */
	public static void ensureReferenceString(DBReference ref, Database<?> db) throws DatabaseException, UnsupportedOperationException {
		if (isEmpty(ref)) return;
		
		if (Strings.isEmpty(ref.getReferenceString())) {
			if (ref instanceof DefaultDBReference)
				((DefaultDBReference) ref).ensureReferenceString(db);
			else if (ref instanceof Stub)
				((Stub) ref).ensureReferenceString(db);
			else
				throw new UnsupportedOperationException();
		}
	}
	
	/**
	 * an empty reference gives null without touching the database; otherwise the store of the
	 * referenced class is asked for the ID inside DBUtils.runInTransaction with the database's
	 * current transaction.
	 */
	public DBEntry dereference(final Database<?> db) throws DatabaseException {
		if (isEmpty())
			return null;
		
		Callable<DBEntry> call = new Callable<DBEntry>() {
			public DBEntry call() throws DatabaseException {
				
				return db.getStore(referenceClass).getEntry(referenceID);
			}		
		};
		return DBUtils.runInTransaction(call, db.getTransaction(), false);
	}
	
	public boolean isInstanceOf(Class<?> type) {
		return isInstanceof(this, type);
	}
	
	/**
	 * a subtype test on the referenced class: a reference to a subclass of type passes, and an
	 * empty reference never does.
	 */
	public static boolean isInstanceof(DBReference ref, Class<?> type) {
		if (isEmpty(ref))
			return false;
		else
			return type.isAssignableFrom(ref.getReferenceClass());
	}
	
	/**
	 * returns true if and only if this reference refers to the given entry
	 */
	public boolean refersTo(DBEntry entry) {
		return refersTo(this, entry);
	}
	
	/**
	 * returns true if and only if the given reference refers to the given entry
	 */
	public static boolean refersTo(DBReference ref, DBEntry entry) {
		// requires the entry's runtime class to equal the referenced class exactly, so a reference
		// typed with a superclass of the entry does not match; the entry must be non-null once the
		// ID and class are set.
		if (ref.getReferenceID() == null)
			return false;
		
		if (ref.getReferenceClass() == null)
			return false;
		
		if (!ref.getReferenceClass().equals(entry.getClass()))
			return false;
		
		if (!ref.getReferenceID().equals(entry.getID()))
			return false;
		
		return true;
	}
	
	/**
	 * returns true if and only if two references refer to the same types and ids
	 */
	public boolean sameReference(DBReference ref) {
		return sameReference(this, ref);
	}
	
	/**
	 * returns true if and only if two references refer to the same types and ids
	 */
	public static boolean sameReference(DBReference ref1, DBReference ref2) {
		// compares only ID and class; reference strings are ignored, so two references with
		// different display texts can still be the same reference.
		if (!Misc.same(ref1.getReferenceID(), ref2.getReferenceID()))
			return false;
		
		if (!Misc.same(ref1.getReferenceClass(), ref2.getReferenceClass()))
			return false;
		
		return true;
	}
	
	/**
	 * returns true if this reference does not refer to a valid ID and class
	 */
	public boolean isEmpty() {
		return isEmpty(this);
	}
	
	/**
	 * returns true if the given reference does not refer to a valid ID and class
	 */
	public static boolean isEmpty(DBReference ref) throws InconsistentContentException {
		// null and fully empty references count as empty; a reference with only one of ID and
		// class throws instead of returning.
		if (ref == null)
			return true;
		else if (ref.getReferenceID() == null) {
			if (ref.getReferenceClass() == null)
				return true;
			else // consistency check
				throw new InconsistentContentException();
		} else {
			if (ref.getReferenceClass() == null)
				throw new InconsistentContentException();
			else
				return false;
		}
	}
	
	public static boolean isAllNull(DBReference ref) {
		// also requires a missing reference string, so new DefaultDBReference("x") is empty but
		// not all-null.
		return isEmpty(ref) && ((ref == null) || (ref.getReferenceString() == null));
	}

	public static boolean isConsistent(DBReference ref) {
		boolean idNull = (ref.getReferenceID() == null);
		boolean classNull = (ref.getReferenceClass() == null);
		
		// XOR of the two null tests: consistent when both are null or both are set; ref itself
		// must not be null.
		return !(idNull ^ classNull);
	}

	/**
	 * checks run in order null, empty, consistent, exact class; a half-filled reference already
	 * raises InconsistentContentException from isEmpty before the consistency test.
	 */
	public static DBReference verify(DBReference ref, Class<?> type) throws IllegalArgumentException {
		if (ref == null)
			throw new IllegalArgumentException("no reference given");

		if (isEmpty(ref))
			throw new IllegalArgumentException("reference is empty");
		
		if (!isConsistent(ref))
			throw new IllegalArgumentException("reference not consistent");
		
		if (!ref.getReferenceClass().equals(type)) {
			throw new IllegalArgumentException("wrong reference type; "
	              + "expected " + type
	              + " got " + ref.getReferenceClass());
		}
		return ref;
	}
	
	/**
	 * same checks as verify, except that the referenced class may be baseType or any subtype of
	 * it.
	 */
	public static DBReference verifyBase(DBReference ref, Class<?> baseType) throws IllegalArgumentException {
		if (ref == null)
			throw new IllegalArgumentException("no reference given");

		if (isEmpty(ref))
			throw new IllegalArgumentException("reference is empty");
		
		if (!isConsistent(ref))
			throw new IllegalArgumentException("reference not consistent");
		
		if (!baseType.isAssignableFrom(ref.getReferenceClass())) {
			throw new IllegalArgumentException("wrong reference base type; "
	              + "expected a " + baseType
	              + " got " + ref.getReferenceClass());
		}
		return ref;
	}
	
	@Override
	public boolean equals(Object obj) {
		// accepts any DBReference implementation and compares only ID and class, so from this side
		// a Stub and a DefaultDBReference to the same entry are equal.
		if (obj == null) 
			return false;
		else if (this == obj) 
			return true;
		else if (!DBReference.class.isAssignableFrom(obj.getClass())) 
			return false;
		else
			return sameReference((DBReference)obj);
	}

	@Override
	public int hashCode() {
		// hashes the same two fields equals compares; an empty reference hashes to 7*23*23 = 3703.
		int hash = 7;
		hash = 23 * hash + (this.referenceID != null ? this.referenceID.hashCode() : 0);
		hash = 23 * hash + (this.referenceClass != null ? this.referenceClass.hashCode() : 0);
		return hash;
	}
	
	public static Comparator<DBReference> getRefStringComparator() {
		// order: null references, then empty references, then references with empty strings, then
		// the rest by String.compareTo, so "a" sorts before "b"; distinct entries with equal
		// strings compare as 0.
		return new Comparator<DBReference>() {
			public int compare(DBReference ref1, DBReference ref2) {
				// empty references come first
				if (ref1 == null) {
					if (ref2 == null)
						return 0;
					else
						return -1;
				} else if (ref2 == null) {
					return 1;
				} else if (isEmpty(ref1)) {
					if (isEmpty(ref2))
						return 0;
					else
						return -1;
				} else if (isEmpty(ref2)) {
					return 1;
				}
				
				String s1 = ref1.getReferenceString();
				String s2 = ref2.getReferenceString();
				
				// empty strings come first
				if (Strings.isEmpty(s1)) {
					if (Strings.isEmpty(s2))
						return 0;
					else
						return -1;
				} else if (Strings.isEmpty(s2)) {
					return 1;
				}
				
				// compare strings
				return s1.compareTo(s2);
			}
		};
	}
}
