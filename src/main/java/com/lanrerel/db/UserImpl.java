package com.lanrerel.db;

import com.lanrerel.Warning;
import com.lanrerel.util.Filter;
import com.lanrerel.util.Strings;
import com.lanrerel.util.UniversalComparator;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Default implementation of the User interface.
 * The default implementation provides storing the userName and a password in a
 * passworthash
 */
public class UserImpl extends PropertyEntryImpl implements User {

    private static final long serialVersionUID = 4076483684720862858L;
    private String name;
    private String passwordHash;
    private boolean active;
    private String description;
    private String email;
    /**
     * Set containing all actions this user has access to.
     */
    protected final HashSet<Object> accessList = new HashSet<Object>();
    private Filter<Object> accessFilter;

    /**
     * Constructor using the same object as user name and user ID.
     *
     * @param idAndName the ID; its string representation is used as user name
     */
    public UserImpl(Object idAndName) {
        // idAndName must be non-null; its toString() becomes the user name.
        this(idAndName, idAndName.toString());
    }

    /**
     * Constructor for a new enabled user instance that has no password.
     *
     * @param id the Database ID for this UserImpl
     * @param name the user name for this UserImpl - must be non-null
     */
    public UserImpl(Object id, String name) {
        this(id, name, null, true);
    }

    /**
     * Constructor using no user descripition
     *
     * @param id the Database ID for this UserImpl
     * @param name the user name - must be non-null
     * @param passwordHash the hashed password for this user, may be null
     * @param active the enabled status of this user
     */
    public UserImpl(Object id, String name, String passwordHash, boolean active) {
        this(id, name, passwordHash, active, null);
    }

    /**
     * Constructor
     *
     * @param id the Database ID for this User
     * @param name the user name - must be non-null
     * @param passwordHash the hashed password for this user, may be null
     * @param enabled initial enabled state for this user
     * @param description name of this user to be used by the user
     * interfaces of this program
     */
    public UserImpl(Object id, String name, String passwordHash, boolean enabled, String description) {
        super(id);

        // Fields go through the setters, so a null name is rejected here as well.
        setName(name);
        setPasswordHash(passwordHash);
        setEnabled(enabled);
        setUserDescription(description);
    }

    /**
     * Constructor that copies information from another user to this new user that has a different id.
     * 
     * @param id ID for the newly created user
     * @param user user information to be copied to the new user
     * <p>
     * The user name, password hash, enabledness state, description and email are copied. Properties are copied only if the other user is a <code>PropertyEntry</code> and access rights only if it is of type <code>UserImpl</code>
     * </p>
     */
    @Warning("accessible Objects are not copied if it is not a UserImpl and properties are only copied if it is a PropertyEntry")
    public UserImpl(Object id, User user) {
        super(id);

        setName(user.getName());
        setPasswordHash(user.getPasswordHash());
        setEnabled(user.isEnabled());
        setUserDescription(user.getUserDescription());
        // The access filter is not copied, only the stored access set further down.
        setEmail(user.getEmail());
        
        if (user instanceof PropertyEntry) {
            PropertyEntry pe = (PropertyEntry)user;
            for (String key:pe.getProperties().keySet()) {
                setProperty(key, pe.getProperty(key));
            }
        }
        
        if (user instanceof UserImpl) {
            
            // Copies the other user's stored set, even if that user currently checks access
            // through a filter.
            for (Object action:((UserImpl)user).accessList) {
                setAccess(action,true);
            }
        }
    }

    /**
     * default method used to hash a password; null is treated as an empty
     * password.
     */
    protected String hashPassword(char[] password) {
        if (password == null) {
            // A null password hashes exactly like an empty one.
            password = new char[0];
        }
        return Strings.hash(new String(password));
    }

    /**
     * @param password the password to check for this user
     * @return <i>true</i> only if the hash of the given password matches the
     * stored hash or no password is set and the given password is null or
     * empty, otherwise <i>false</i>
     */
    @Override
    public synchronized boolean checkPassword(char[] password) {
        if (password == null) {
            // A null password matches only when no hash is stored.
            return (passwordHash == null);
        }
        // An empty password passes when no hash is stored. If a hash is stored, the empty password
        // is compared against the hash of "" instead.
        if (password.length < 1 && passwordHash == null) {
            return true;
        }
        return Strings.same(passwordHash, hashPassword(password));
    }

    /**
     * sets the password; a null or empty password removes the password
     *
     * @param password the new password
     */
    @Override
    public synchronized void setPassword(char[] password)
            throws IllegalArgumentException {

        // Null or empty never produces a hash, so setPassword cannot store the hash of an empty
        // password. checkPassword's special cases depend on this.
        if (password == null || password.length < 1) {
            passwordHash = null;
            return;
        }
        passwordHash = hashPassword(password);
    }

    /**
     * resets the password to null (= no password)
     */
    @Override
    public void resetPassword() throws IllegalArgumentException {
        setPassword(null);
    }

    /**
     *
     * @return the hashed string storing the current password of this user
     *
     */
    @Override
    public String getPasswordHash() {
        return passwordHash;
    }

    /**
     * Sets the hashed string storing the current password of this user. It is
     * advised to set the password directly through "setPassword".
     *
     * @param passwordHash the hashed password
     */
    @Override
    public void setPasswordHash(String passwordHash) {
        // The value is stored as given, without hashing. checkPassword can only match if it was
        // produced the same way as hashPassword.
        this.passwordHash = passwordHash;
    }

    @Override
    public String getName() {
        return name;
    }

    /**
     * Sets the user's name - only a non-null string is allowed
     *
     * @param name the new user name
     * @throws NullPointerException if the user name is null
     */
    @Override
    public void setName(String name) {
        if (name == null) {
            throw new NullPointerException("user name must not be null");
        }
        this.name = name;
    }

    @Override
    public void setEnabled(boolean flag) {
        active = flag;
    }

    @Override
    public boolean isEnabled() {
        return active;
    }

    /**
     * Since User Interface layers may have quite different visual styles it is
     * advised to have a user description that is native to the User Interface
     * implementations.<br> <emph>May differ from the user name or login name
     * that is used by the UserImpl to log into the program.</emph>
     *
     * @return <b>-optional-</b> a text of how this UserImpl is named for user
     * interaction purposes.<br> If this user description is set, then it is
     * preferred to use this over the user name or even the login name during
     * any user interaction.
     */
    @Override
    public String getUserDescription() {
        return description;
    }

    /**
     * An optional name to be used during name interactions with the user.
     *
     * @param desc shall be null to be disabled or a valid user description
     */
    @Override
    public void setUserDescription(String desc) {
        this.description = desc;
    }

    @Override
    public String getEmail() {
        return email;
    }

    @Override
    public synchronized void setEmail(String email) {
        this.email = email;
    }

    /**
     * the user name of this UserImpl instance
     */
    @Override
    public String toString() {
        return name;
    }

    /**
     * compares this user to the given user. The user name text has highest
     * priority followed by the user ID.
     *
     * @param user the user to compare to
     * @return the result of comparing this user with the given one
     */
    @Override
    public int compareTo(User user) {
        UniversalComparator comp = UniversalComparator.getDefaultInstance();
        int c = comp.compare(name, user.getName());
        // The name decides first. Two users named "bob" with IDs 1 and 2 are ordered by ID.
        if (c != 0) {
            return c;
        }
        return comp.compare(getID(), user.getID());
    }

    /**
     * only other objects that implement the User interface can be equal to
     * this user
     */
    @Override
    public boolean equals(Object obj) {
        // Objects that are not a User are never equal, whatever the superclass comparison would
        // say.
        if (!(obj instanceof User)) {
            return false;
        }
        return super.equals(obj);
    }

    /**
     * registers an action that can be tested for by hasAccess(obj)
     *
     * @param action action to be registered
     * @param flag <i>true</i> for allowing the user to execute the action or
     * <i>false</i> for disallowing
     * @throws NullPointerException if the action is null
     */
    @Override
    public synchronized void setAccess(Object action, boolean flag) {
        if(action == null) {
            throw new NullPointerException();
        }
        // Set semantics: granting twice has no further effect, and revoking an action that was
        // never granted does nothing.
        if (flag) {
            accessList.add(action);
        } else {
            accessList.remove(action);
        }
    }

    /**
     *
     * @return returns the filter used to check the access permissions or null if access rights are stored in the UserImpl
     */
    public Filter<Object> getAccessFilter() {
        return accessFilter;
    }

    /**
     * sets the Filter used by this user to check if access is granted. If set then call to setAccess will have no effect.
     * @param accessFilter the Filter to be used or null.
     */
    public synchronized void setAccessFilter(Filter<Object> accessFilter) {
        this.accessFilter = accessFilter;
    }

    /**
     * tests if the user has access to the registered action
     *
     * @param action the action to check
     * @return <i>true</i> - if the access filter accepts the action or, if no
     * access filter is set, the action was registered via setAccess<br>
     * <i>false</i> - otherwise
     */
    @Override
    public synchronized boolean hasAccess(Object action) {
        if (accessFilter != null) {
            // A set filter takes precedence. accessList is then ignored for checks but is still
            // changed by setAccess and copied by the copy constructor.
            return accessFilter.accept(action);
        }
        return accessList.contains(action);
    }

    /**
     * removes all access rights for this user
     */
    public synchronized void clearAllAccess() {
        this.accessList.clear();
    }

    /**
     *
     * @return an unmodifiable view of the actions for which this user instance
     * has access to
     */
    public synchronized Set<Object> getAccessibleObjects() {
        // This is a live read-only view, so later setAccess calls show through it.
        return Collections.unmodifiableSet(this.accessList);
    }

    /**
     * completely overwrites all access rights with the access rights of the
     * given user
     *
     * @param user user to be copied from - must not be null
     *
     * @see #accessList
     * @see #clearAllAccess()
     */
    public synchronized void copyAccessRightsFrom(UserImpl user) {
        // user must be non-null. Any rights held before the call are dropped, not merged.
        accessList.clear();
        accessList.addAll(user.accessList);
    }
}
