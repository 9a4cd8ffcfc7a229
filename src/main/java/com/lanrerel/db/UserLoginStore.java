package com.lanrerel.db;

import javax.security.auth.login.FailedLoginException;

/**
 * Interface for a store of users that can be logged in and out.
 *
 */
public interface UserLoginStore {

    /**
     * 
     * @param listener the LoginListener that gets informed of user logins and logouts
     */
    void addLoginListener (LoginListener listener);

    /**
     * 
     * @param listener the LoginListener to be removed
     */
    void removeLoginListener(LoginListener listener);

    /**
     * 
     * @return the LoginListeners that are informed by this UserLoginStore
     */
    LoginListener[] getLoginListeners();

    /**
     * gets the current user for this user store
     *
     * @return the current user
     */
    User getCurrentUser();
    
    /**
     * 
     * @return a collection of all currently logged in users
     * @throws DatabaseException if the active users of this user store cannot be determined
     */
    public User[] getActiveUsers() throws DatabaseException;
           
    /**
     * @return all user names known to this UserLoginStore object
     * @throws DatabaseException if the user names cannot be retrieved
     */
    Iterable<String> getUserNames() throws DatabaseException;

    /**
     * @param name the user name for which the corresponding user is to be determines
     * @return User that is stored for the given user name
     * @throws DatabaseException in case loading the user for the given user name failed
     */
    User getUserForName(String name) throws DatabaseException;

    /**
     * tries to login a certain user into the system
     * @param name the name of the user to be logged in
     * @param pw the password to be checked against to determine if the user
     * can be logged in
     * @param source a hint on where the user login came from for error/warning/security logging
     * @return User for the user name if the password was correct
     * @throws FailedLoginException if the login of the user with the given name failed
     * @throws DatabaseException if an error occurred while loading a user while 
     * checking the user name and the password at the same time
     */
    User loginUser(String name, char[] pw, String source) throws FailedLoginException, DatabaseException;

    /**
     * adds the given user to this user login state.
     * @param user the user to be logged in
     * @param source a link to the source that wants to log in the given user
     * @throws FailedLoginException if adding a user to the system is not accepted, e.g. due to missing rights
     * @throws DatabaseException if something unexpected went wrong
     */
    void loginUser(User user, String source) throws FailedLoginException, DatabaseException;

    /**
     * signalizes that a login to a certain user attempt was canceled or failed
     *
     * @param userName the registered user name of the User that got tried to
     * be logged in
     */
    void loginCanceled(String userName);

    /**
     * logout the given user from this UserLoginStore
     *
     * @param user the user to be logged out
     * @return true if the given user was actually logged out
     * @throws DatabaseException in case an exception occurs during logout
     */
    boolean logoutUser(User user) throws DatabaseException;
}
