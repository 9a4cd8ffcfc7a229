package com.lanrerel.db;

import com.lanrerel.util.Enabled;

import java.security.Principal;

/**
 * Interface for users. A specific persistent storage system for user objects
 * must be defined to enable persistent storage of User objects.
 */
public interface User extends DBEntry,Comparable<User>, Enabled, Principal {

    /**
     * 
     * @param password the password to check
     * @return true if the password given passed was correct to the password 
     * related to this user
     */
    boolean checkPassword(char[] password);
    
    /**
     * 
     * @return the hashvalue of the password or null if no password is set
     */
    String getPasswordHash();
    
    /**
     * 
     * @param password the new password
     * @throws UnsupportedOperationException if this operation is not supported 
     * in this user implementation. No password should be set.
     */
    void  setPassword(char[] password) throws UnsupportedOperationException;
    
    /**
     * This method allows a direct insert of a <b>hashed</b> password into the User since decrypting of passwords is not possible with this API on purpose.
     * @param passwordHash the hashed password
     * @throws UnsupportedOperationException if the password hash cannot be set
     * @see com.lanrerel.util.Strings#hash(java.lang.String) 
     */
    void  setPasswordHash(String passwordHash) throws UnsupportedOperationException;
    
    /**
     * Resets the password such that no password is required anymore for this user to logon successfully
     * @throws UnsupportedOperationException thrown if deleting password is not allowed
     */
    void resetPassword() throws UnsupportedOperationException;

    /**
     * 
     * @param name the new user name
     * @throws UnsupportedOperationException if the user name cannot be set for 
     * some reason such as it is invalid or the name change would create a name conflict in the Database
     */
    void setName(String name) throws UnsupportedOperationException;

    /**
     * 
     * @return the human readable/“user-friendly” text associated with the user
     */
    String getUserDescription();

    /**
     * 
     * @param description the new user description
     * @throws UnsupportedOperationException if the user description cannot be 
     * modified
     */
    void setUserDescription(String description) throws UnsupportedOperationException;
    
    /**
     * 
     * @return the email for this user
     */
    String getEmail();
    
    /**
     * 
     * @param email the new email
     * @throws UnsupportedOperationException in case it is not possible to set an email for this user
     */
    void setEmail(String email) throws UnsupportedOperationException;
    
    /**
     * 
     * @param action the action to check
     * @return true if the user has access to the given action
     */
    boolean hasAccess(Object action);

    /**
     * 
     * @param action the action to grant or revoke
     * @param permit true to grant access, false to revoke it
     * @throws UnsupportedOperationException if access rights cannot be changed
     */
    void setAccess(Object action, boolean permit) throws UnsupportedOperationException;
}
