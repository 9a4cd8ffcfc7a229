/*
 * Stores UserImpl rows through a JDBC row store and also acts as a user login store. Every login
 * method gets the mapper, cast to UserImplMapper, and forwards to the one AbstractUserLoginStore
 * that the mapper builds in its constructor. That inner store looks up names through the mapper's
 * user-table queries. Its listeners and logged-in users are therefore shared by all calls made
 * here and by callers of unwrap.
 */
package com.lanrerel.sql;

import com.lanrerel.db.AbstractUserLoginStore;
import com.lanrerel.db.Database;
import com.lanrerel.db.DatabaseException;
import com.lanrerel.db.LoginListener;
import com.lanrerel.db.User;
import com.lanrerel.db.UserImpl;
import com.lanrerel.db.UserLoginStore;
import com.lanrerel.util.Wrapped;

import java.sql.Connection;

import javax.security.auth.login.FailedLoginException;

/**
 * A store for {@link UserImpl}s. It can be used as an {@link UserLoginStore}.
 * This store is based on a {@link JDBCRowStore} with a {@link UserImplMapper}. 
 * 
 * @param <T> a class that extends {@link UserImpl}
 */
public class UserImplStore<T extends UserImpl> extends JDBCRowStore<T> implements UserLoginStore, Wrapped<AbstractUserLoginStore> {

	public UserImplStore(Database<Connection> db, UserImplMapper<T> mapper,
						Class<T> userType) {
		super(db, mapper, userType);
	}
	
	@Override
	@SuppressWarnings("unchecked")
	public UserImplMapper<T> getMapper() {
		// The cast relies on the mapper being the UserImplMapper given to the constructor.
		return (UserImplMapper<T>)super.getMapper();
	}
	
	@Override
	public void addLoginListener(LoginListener l) {
		getMapper().getUserLoginStore().addLoginListener(l);
	}

	@Override
	public User getCurrentUser() {
		return getMapper().getUserLoginStore().getCurrentUser();
	}

	@Override
	public User[] getActiveUsers() throws DatabaseException {
		return getMapper().getUserLoginStore().getActiveUsers();
	}

	@Override
	public LoginListener[] getLoginListeners() {
		return getMapper().getUserLoginStore().getLoginListeners();
	}

	@Override
	public Iterable<String> getUserNames() throws DatabaseException {
		// Only users whose enabled column is true are returned. Names are sorted with the default
		// Collator, and duplicates are merged.
		return getMapper().getUserLoginStore().getUserNames();
	}

	@Override
	public User getUserForName(String name) throws DatabaseException {
		// Resolves to the first entry whose display column equals the name, using an SQLMapFilter
		// on the database's store for the entry class.
		return getMapper().getUserLoginStore().getUserForName(name);
	}

	@Override
	public void loginCanceled(String fromLocation) {
		getMapper().getUserLoginStore().loginCanceled(fromLocation);
	}

	@Override
	public User loginUser(String name, char[] password, String fromLocation)
			throws FailedLoginException, DatabaseException {
		return getMapper().getUserLoginStore().loginUser(name, password, fromLocation);
	}

	@Override
	public void loginUser(User user, String fromLocation) throws FailedLoginException, DatabaseException {
		getMapper().getUserLoginStore().loginUser(user, fromLocation);
	}

	@Override
	public boolean logoutUser(User user) throws DatabaseException {
		return getMapper().getUserLoginStore().logoutUser(user);
	}

	@Override
	public void removeLoginListener(LoginListener l) {
		getMapper().getUserLoginStore().removeLoginListener(l);
	}

	@Override
	public AbstractUserLoginStore unwrap() {
		// Returns the same inner instance used above, so logins and listeners made through it are
		// seen by this store as well.
		return getMapper().getUserLoginStore();
	}
}
