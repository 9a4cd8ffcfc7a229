/*
 * Tracks logged-in users in a map from User to the Date of login and reports successes, failures,
 * logouts and canceled logins to LoginListeners. Every instance method except listUsers is
 * synchronized on the store, and logoutAll locks on the store it is given, which for these stores
 * is the same monitor. Logging in by name checks the back-door user first, delegating to
 * loginUser(User), and otherwise looks the user up with getUserForName. Exceptions from listeners
 * are logged and neither stop other listeners nor undo a login.
 */
package com.lanrerel.db;

import com.lanrerel.Debug;
import com.lanrerel.util.Filter;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import javax.security.auth.login.FailedLoginException;

/**
 * <p>
 * An abstract implementation of the {@link UserLoginStore} interface.
 * </p>
 * <p>
 * This class uses method synchronization and is therefore thread-safe.
 * </p>
 */
public abstract class AbstractUserLoginStore implements UserLoginStore {
    /**
     * A user is logged in exactly while present as a key, which relies on User's equals and
     * hashCode; the value is the time put records.
     */
    private HashMap<User, Date> activeUsers = new HashMap<User, Date>();
    /**
     * A list, so one listener added twice is called twice, and remove takes out one occurrence.
     */
    private ArrayList<LoginListener> listeners = new ArrayList<LoginListener>();
    /**
     * When null, name logins always go through getUserForName.
     */
    private User backDoorUser;

    public synchronized User getBackDoorUser() {
        return backDoorUser;
    }

    public synchronized void setBackDoorUser(User backDoorUser) {
        this.backDoorUser = backDoorUser;
    }

    public synchronized void addLoginListener(LoginListener listener) {
        listeners.add(listener);
    }

    public synchronized void removeLoginListener(LoginListener listener) {
        listeners.remove(listener);
    }

    public synchronized LoginListener[] getLoginListeners() {
        // Notification loops iterate this copy, so a listener may add or remove listeners during
        // its callback.
        return listeners.toArray(new LoginListener[listeners.size()]);
    }

    /**
     * Returns one of the active users, or null if no user is logged in.
     */
    public synchronized User getCurrentUser() {
        // HashMap iteration order is unspecified, so with several active users which one is
        // returned is not fixed.
        for(Iterator<User> it = activeUsers.keySet().iterator(); it.hasNext();)
            return it.next();
        return null;
    }

    public synchronized User[] getActiveUsers() {
        return activeUsers.keySet().toArray(new User[activeUsers.size()]);
    }

    public synchronized boolean isActiveUser(User user) {
        return activeUsers.containsKey(user);
    }

    public synchronized Date getLoginTime(User user) {
        return activeUsers.get(user);
    }

    public synchronized void loginUser(User user, String fromLocation) throws FailedLoginException, DatabaseException {
        try {
            // A null user raises NullPointerException, which is not a FailedLoginException, so
            // listeners are not told of it.
            if(user == null)
                throw new NullPointerException("no user supplied");
            if(!user.isEnabled())
                throw new FailedLoginException("user disabled: " + user);
            if(activeUsers.containsKey(user))
                throw new FailedLoginException("user already logged in: " + user);
            // The login is recorded before listeners run, so they already see the user as active.
            activeUsers.put(user, new Date());
            for(LoginListener listener : getLoginListeners()) {
                try {
                    listener.loginPerformed(this, user, fromLocation);
                } catch(Exception ex) {
                    Debug.logger.log(this, ex);
                }
            }
        } catch(FailedLoginException ex) {
            // Every FailedLoginException reaches failedLogin on each listener before being
            // rethrown.
            for(LoginListener listener : getLoginListeners()) {
                try {
                    listener.failedLogin(this, fromLocation, ex);
                } catch(Exception exx) {
                    Debug.logger.log(this, exx);
                }
            }
            throw ex;
        }
    }

    public synchronized User loginUser(String name, char[] password, String fromLocation) throws FailedLoginException,
            DatabaseException {
        // Set on the back-door path, where the inner loginUser has already reported any failure,
        // so the catch below rethrows without reporting it again.
        boolean delegated = false;
        try {
            if(name == null)
                throw new FailedLoginException("no user supplied");
            if(password == null)
                throw new FailedLoginException("no password supplied");
            // The back-door user is matched by name and password and then passed to
            // loginUser(User), which still applies the enabled and already-logged-in checks.
            if(backDoorUser != null && backDoorUser.getName().equals(name) && backDoorUser.checkPassword(password)) {
                delegated = true;
                loginUser(backDoorUser, fromLocation);
                return backDoorUser;
            }
            User user = getUserForName(name);
            if(user == null)
                throw new FailedLoginException("unknown user: " + name);
            if(!user.isEnabled())
                throw new FailedLoginException("user disabled: " + user);
            // Checks run in order, so a disabled user with a wrong password is reported as
            // disabled.
            if(!user.checkPassword(password))
                throw new FailedLoginException("wrong password for " + user);
            if(activeUsers.containsKey(user))
                throw new FailedLoginException("user already logged in: " + user);
            activeUsers.put(user, new Date());
            for(LoginListener listener : getLoginListeners()) {
                try {
                    listener.loginPerformed(this, user, fromLocation);
                } catch(Exception ex) {
                    Debug.logger.log(this, ex);
                }
            }
            return user;
        } catch(FailedLoginException ex) {
            if(delegated)
                throw ex;
            for(LoginListener listener : getLoginListeners()) {
                try {
                    listener.failedLogin(this, fromLocation, ex);
                } catch(Exception exx) {
                    Debug.logger.log(this, exx);
                }
            }
            throw ex;
        } catch(Throwable t) {
            DatabaseException ex;
            if(t instanceof DatabaseException)
                ex = (DatabaseException) t;
            else
                ex = new DatabaseException(t);
            for(LoginListener listener : getLoginListeners()) {
                try {
                    listener.failedLogin(this, fromLocation, ex);
                } catch(Exception exx) {
                    Debug.logger.log(this, exx);
                }
            }
            throw ex;
        }
    }

    public synchronized boolean logoutUser(User user) {
        // Listeners are told only when the user was active; an unknown user returns false
        // silently.
        if(activeUsers.remove(user) != null) {
            for(LoginListener listener : getLoginListeners()) {
                try {
                    listener.logoutPerformed(this, user);
                } catch(Exception ex) {
                    Debug.logger.log(this, ex);
                }
            }
            return true;
        }
        return false;
    }

    public synchronized void loginCanceled(String location) {
        for(LoginListener listener : getLoginListeners()) {
            try {
                // A cancellation is reported as a failed login with a null exception.
                listener.failedLogin(this, location, null);
            } catch(Exception ex) {
                Debug.logger.log(this, ex);
            }
        }
    }

    public ArrayList<User> listUsers(Filter<? super User> filter) throws DatabaseException {
        return listUsers(this, filter);
    }

    public static ArrayList<User> listUsers(UserLoginStore uls, Filter<? super User> filter) throws DatabaseException {
        ArrayList<User> list = new ArrayList<User>();
        // A null filter accepts every user; order follows getUserNames.
        for(String name : uls.getUserNames()) {
            User user = uls.getUserForName(name);
            if(filter != null && !filter.accept(user))
                continue;
            list.add(user);
        }
        return list;
    }

    public static void logoutAll(UserLoginStore uls) throws DatabaseException {
        synchronized(uls) {
            // The array is a snapshot, so users removed by logoutUser do not disturb the loop.
            for(User user : uls.getActiveUsers())
                uls.logoutUser(user);
        }
    }
}
