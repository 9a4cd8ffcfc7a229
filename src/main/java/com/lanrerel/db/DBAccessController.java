package com.lanrerel.db;

/**
 * The DBAccessController is responsible to check access to a
 * database store objects.
 * 
 */
public interface DBAccessController {

    /**
     * This method checks if the access to the given entry-id is authorized
     * and should simply return if authorized or throw an exception in the
     * following cases:
     * 
     * <ul>
     *   <li>DBAccessDeniedWarning: if the access is denied, using a warning
     *   rather than an exception allows to simply skip entries during 
     *   update, insert or delete methods and return only the valid
     *   entries while processing the others.</li>
     *   <li>DatabaseException: when the above exception is not possible,
     *   e.g. when it is possible that a large number of entries is skipped
     *   and it should be avoided to wrap them all into a DBAccessDeniedWarning,
     *   the access denied error is passed as a DatabaseException
     *   </li>
     * </ul>
     * 
     * @param classStore
     *            the class store that tries to be accessed
     * @param method
     *            the method of the class store that is called
     * @param id
     *            the entry-id that is passed as a parameter
     * @throws DBAccessDeniedWarning
     *             if the access is denied
     * @throws DatabaseException
     *             for internal errors
     */
    void checkAccess(DBClassStore<?> classStore,
            DBClassStore.DBMethod method, Object id) throws DBAccessDeniedWarning,
            DatabaseException;
    
}
