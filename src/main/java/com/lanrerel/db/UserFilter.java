package com.lanrerel.db;

import com.lanrerel.util.Filter;

import java.util.ArrayList;

/**
 * Filter for users that uses users for a security check and either only checks
 * if a user is enabled to login or that the user is enabled and has at least
 * one of optional alternative rights set
 */
public class UserFilter implements Filter<User> {

    private boolean onlyEnabled;
    /**
     * Each array is one group. A user needs every right of a group (AND) and passes if any one
     * group is satisfied (OR).
     */
    private ArrayList<Object[]> rights = new ArrayList<Object[]>();

    /**
     * constructor that only Filters users based on their enabled parameter
     */
    public UserFilter() {
        this(true);
    }

    /**
     * constructor
     *
     * @param onlyEnabled set true if only users that are enabled are supposed
     * to pass this Filter
     * @param requiredRights the rights that form the first group of rights; a
     * user passes this UserFilter if he owns all rights of at least one of the
     * groups of rights that were added to this UserFilter
     */
    public UserFilter(boolean onlyEnabled, Object... requiredRights) {
        this.onlyEnabled = onlyEnabled;
        // An explicit null array is skipped, and an empty one is ignored by addOptionalRights.
        if (requiredRights != null) {
            addOptionalRights(requiredRights);
        }
    }

    /**
     * Adds a sequence of disjunct rights. That is for each given right a
     * separate UserFilter logic clause is established
     *
     * @param rights the rights that each form their own group
     * @return this UserFilter instance
     */
    public synchronized UserFilter addDisjunctRights(Object... rights) {
        if (rights != null) {

            for (Object right : rights) {
                // A right of static type Object is wrapped into its own one-element group. Even a
                // null right becomes the group {null}.
                add(right);
            }

        }
        return this;
    }

    /**
     * adds a group of rights that must all be owned by a user to be accepted
     * by this group
     *
     * @param optionalRequiredRights the security requirements for the UserFilter
     * @return this UserFilter instance
     */
    public synchronized UserFilter add(Object... optionalRequiredRights) {
        addOptionalRights(optionalRequiredRights);
        return this;
    }

    /**
     * addes the sequence of rights are required user rights to fulfill this
     * UserFilter. For a user to be accepted, he only requires to fulfill one of
     * these groups of rights
     *
     * @param rights the required rights to fulfill by the user to accept him
     * @return true if added, false if the given rights were null or empty
     */
    public synchronized boolean addOptionalRights(Object... rights) {
        if (rights == null || rights.length == 0) {
            return false;
        }
        return this.rights.add(rights);
    }

    /**
     * checks if the given user is accepted based on this UserFilter
     *
     * @param user the user to check by this Filter
     * @throws SecurityException if the user is not accepted by this UserFilter
     */
    public void checkAccess(User user) throws SecurityException {
        if (!accept(user)) {
            throw new SecurityException();
        }
    }

    /**
     * checks if the given user fulfills the restrictions of this UserFilter
     *
     * @param user the user to check by this Filter
     * @return true if the given user is accepted otherwise false
     */
    @Override
    public synchronized boolean accept(User user) {
        // The user must be non-null; the enabled check comes first, so a disabled user fails
        // regardless of rights.
        if (onlyEnabled && !user.isEnabled()) {
            return false;
        }
        // With no groups added, every user that passes the enabled check is accepted.
        if (rights.isEmpty()) {
            return true;
        }

        for (Object[] array : this.rights) {

            boolean flag = true;
            for (Object right : array) {
                // Stop at the first missing right and try the next group. Example: with groups
                // {A,B} and {C}, a user holding A and C passes through {C}, while a user holding
                // only A fails.
                if (!user.hasAccess(right)) {
                    flag = false;
                    break;
                }

            }
            if (flag) {
                return true;
            }
        }
        return false;
    }
}
