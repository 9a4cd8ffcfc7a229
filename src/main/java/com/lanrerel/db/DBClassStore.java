package com.lanrerel.db;

import com.lanrerel.Warning;
import com.lanrerel.util.Filter;

/**
 * Common interface used to access class stores.
 * 
 */
public interface DBClassStore<T extends DBEntry> extends TransactionRequired {

    /**
     * Identifies the store operation whose access is being checked, as passed to
     * DBAccessController.checkAccess. An access controller can grant or deny whole groups of
     * operations by asking whether a method writes.
     */
    public enum DBMethod {
        /**
         * Each name string must match the corresponding interface method below exactly. Anything
         * that reports or logs the called method relies on this text.
         */
        CONTAINS("containsID", false),
        DELETE("deleteEntry", true), 
        DELETE_MULTIPLE("deleteEntries", true), 
        /**
         * Generating an id counts as write access even though no entry is changed, so read-only
         * access cannot obtain new ids.
         */
        GENERATE_ID("generateNewID", true), 
        INSERT("insert", true), 
        INSERT_AS_NEW("insertAsNew", true), 
        UPDATE("update", true), 
        /**
         * Fetch, fetchStubs, getEntry, getStub and size only read. A read-only caller may still
         * enumerate the whole store through them.
         */
        FETCH("fetch", false), 
        FETCH_STUBS("fetchStubs", false),
        GET("getEntry", false), 
        GET_STUB("getStub", false),
        SIZE("size", false);
        
        /**
         * Both fields are fixed per constant and set only in the constructor.
         */
        private final String methodName;
        private final boolean write;
        
        private DBMethod(String methodName, boolean write) {
            this.methodName = methodName;
            this.write = write;
        }
        
        /**
         * True for every operation that can alter the store's contents or its id sequence.
         */
        public boolean isWriteAccess() {
            return write;
        }
        
        /**
         * Always the exact negation of isWriteAccess. No operation is both read and write, and
         * none is neither.
         */
        public boolean isReadOnlyAccess() {
            return !write;
        }
        
        /**
         * Returns the plain method name, for example "deleteEntries" for DELETE_MULTIPLE.
         */
        public String getMethodName() {
            return methodName;
        }
    }
    
    /**
     * Returns the database instance this class store is associated with. This
     * is needed to implement generic methods that may result in storing the
     * generated object into different class stores, that have the same database
     * as a parent.
     * 
     * @return the associated database instance
     */
    Database<?> getDatabase();

    /**
     * Returns the class of the objects this store contains.
     * 
     * @return the class of the objects in the store
     */
    Class<T> getEntryClass();

    /**
     * Returns whether an entry with that id exists in the store.
     * 
     * @param id the id to check
     * @return whether that id exists in the store
     */
    boolean containsID(Object id) throws DatabaseException;
    
    /**
     * Deletes the object with the specified ID. Returns false if the object
     * wasn't present.
     * 
     * @param id the id of the object to delete
     * @return true if the method was successfully deleted
     * @throws DatabaseUnavailableException the database wasn't available
     * @throws TransactionException thrown in case something is wrong with the transaction
     * @throws DatabaseException in case of internal problems
     */
    boolean deleteEntry(Object id) throws DatabaseException;

    /**
     * Deletes the objects accepted by the filter. If no filter is specified
     * the store is emptied.
     * 
     * @param filter
     *            the filter to check objects for that should be removed
     * @return the number of entries that were deleted
     * @throws DatabaseException
     *             in case of internal problems
     */
    @Warning("using this method may result in not being able to monitor each individual change of an entry depending on the store's implementation")
    int deleteEntries(Filter<? super T> filter) throws DatabaseException;

    /**
     * Inserts the entry into the store.
     * 
     * @param entry the object to be inserted
     * @throws WrongDataException thrown if the object is already there or if
     * any other problem occurred that caused the insertion to fail
     * @throws DatabaseUnavailableException the database wasn't available
     * @throws DatabaseException any other problem
     */
    void insert(T entry) throws DatabaseException;
    
    /**
     * Returns the new id that can be used for inserting an entry without
     * causing errors.
     * 
     * This method can be used to assign a secondary id to another object.
     * 
     * @return the new id
     */
    Object generateNewID() throws DatabaseException,
            UnsupportedOperationException;

    /**
     * Inserts the entry as a new object. The store may choose the new ID for
     * that object and return it.
     * 
     * @param entry
     *            the new entry to be inserted into the store
     * @return the new ID assigned to the object or the object itself if an ID
     *         couldn't be assigned
     * @throws DatabaseException
     *             in case of internal problems
     * @throws UnsupportedOperationException
     *             thrown if the operation cannot be performed by the store
     */
    Object insertAsNew(T entry) throws DatabaseException,
            UnsupportedOperationException;

    /**
     * Updates the object stored in the store in order to reflect the object's
     * current state. If a transaction is taking place the update field only
     * becomes permanent if the transaction is committed.
     * 
     * @param entry the object to be updated
     * @throws DatabaseUnavailableException the database wasn't available
     * @throws TransactionException thrown in case something is wrong with the transaction
     * @throws DatabaseException in case of internal problems
     */
    void update(T entry) throws DatabaseException;
    
    /**
     * Returns an enumeration of all the objects in the store. DO NOT MODIFY THE
     * OBJECTS IN QUESTION. This may cause unexpected results. If you wish to
     * modify the objects you should retrieve the object and use the update
     * method.
     * 
     * @param filter
     *            the filter used to fetch specific entries
     * @return a database enumeration of the entries passing the filter
     */
    DBEnumeration<T> fetch(Filter<? super T> filter) throws DatabaseException;

    /**
     * Returns an enumeration of all the stubs in the store.
     * 
     * @param filter
     *            the filter used to fetch specific entries
     * @return a database enumeration of the stubs passing the filter
     */
    DBEnumeration<Stub<T>> fetchStubs(Filter<? super Stub<?>> filter)
            throws DatabaseException;

    /**
     * Returns the object with the specified id. If the object doesn't exist it
     * returns null.
     * 
     * @param id the id of the object to be returned
     * @return the object with the specified id or null if it doesn't exist
     * @throws DatabaseUnavailableException the database wasn't available
     * @throws TransactionException thrown in case something is wrong with the transaction
     * @throws DatabaseException in case of internal problems
     */
    T getEntry(Object id) throws DatabaseException;

    /**
     * Returns the stub with the specified id. If the object with the specified
     * id isn't present then null is returned.
     * 
     * @param id the id of the stub to look for
     * @return the stub with the specified id or null if it doesn't existent
     * @throws DatabaseUnavailableException if the DB is unavailable at this moment
     * @throws TransactionException if this access fails due to transacton problems
     * @throws DatabaseException any other internal problems preventing the access
     */
    Stub<T> getStub(Object id) throws DatabaseException;
    
    /**
     * Returns the number of objects in the store fulfilling the specified
     * criteria.
     * 
     * @param filter the filter of the objects to be counted
     * @return the number of objects in the store fulfilling the specified
     * criteria
     * @throws DatabaseUnavailableException the database wasn't available
     * @throws TransactionException thrown in case something is wrong with the transaction
     * @throws DatabaseException in case of internal problems
     */
    int size(Filter<? super T> filter) throws DatabaseException;
    
}
