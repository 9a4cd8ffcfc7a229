package com.lanrerel.db;

/**
 * Implementing objects must generate new IDs that are unambigeously
 * associated with an Entry. Implementing objects must make sure, that
 * no two IDs are identical.
 * 
 * @see FactorySuite
 */
public interface IDFactory {

    /**
     * Returns a new ID that is not used already.
     * @param entryType the type of the entry that is associated with the new ID
     * @throws DatabaseException if the operation fails
     * @throws IllegalArgumentException if the class is not supported
     * @return an ID that is not used already
     */
    Object generateNewID(Class<? extends DBEntry> entryType) throws DatabaseException, IllegalArgumentException;
}
