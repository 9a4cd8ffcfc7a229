package com.lanrerel.genealogy;

import com.lanrerel.db.User;
import com.lanrerel.db.UserImpl;

/*
 * An user for the genealogy software.
 * 
 */
public class GUser extends UserImpl {
    private static final long serialVersionUID = -4797860785840255371L;

    /**
     * Wraps an existing User; GDB stores these in the users table.
     */
    public GUser(User user) {
        super(user.getID(), user);
    }
}
