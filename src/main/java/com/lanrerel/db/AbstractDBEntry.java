/*
 * Gives database entries identity by a non-null ID plus their exact runtime class. Two entries are
 * equal only if both match, and the hash adds the ID's hash to the class name's hash, so equal
 * entries hash alike.
 */
package com.lanrerel.db;

public abstract class AbstractDBEntry implements DBEntry {

    private static final long serialVersionUID = -5938667171943441706L;
    private final Object id;

    public AbstractDBEntry(Object id) {
        if (id == null) {
            throw new NullPointerException("id must not be null");
        }
        this.id = id;
    }

    @Override
    public final Object getID() {
        return id;
    }

    @Override
    public boolean equals(Object obj) {
        return sameEntry(this, obj);
    }

    public static boolean sameEntry(Object obj1, Object obj2) {
        if (obj1 == null || obj2 == null) {
            return false;
        }
        if (obj1 == obj2) {
            return true;
        }
        // Exact class comparison rather than instanceof, so a subclass with the same ID is unequal
        // and equals stays symmetric.
        if (!obj1.getClass().equals(obj2.getClass())) {
            return false;
        }
        return ((DBEntry) obj1).getID().equals(((DBEntry) obj2).getID());
    }

    @Override
    public int hashCode() {
        return hashEntry(this);
    }

    public static int hashEntry(DBEntry entry) {
        return entry.getID().hashCode() + entry.getClass().getName().hashCode();

    }

    @Override
    public String toString() {
        return getClass().getName() + "; id: " + getID();
    }
}
