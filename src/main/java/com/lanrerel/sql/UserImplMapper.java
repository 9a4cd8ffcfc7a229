package com.lanrerel.sql;

import com.lanrerel.db.AbstractUserLoginStore;
import com.lanrerel.db.DBClassStore;
import com.lanrerel.db.DBUtils;
import com.lanrerel.db.Database;
import com.lanrerel.db.DatabaseException;
import com.lanrerel.db.IDFactory;
import com.lanrerel.db.User;
import com.lanrerel.db.UserImpl;
import com.lanrerel.db.WrongDataException;
import com.lanrerel.util.Misc;
import com.lanrerel.util.Sets;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.Collator;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Maps an SQL table row into a {@link UserImpl} or subclass.
 * 
 * @param <T> the user impl class type
 */
public class UserImplMapper<T extends UserImpl> extends BaseRowMapper<T> {
	/**
	 * Default column and table names. They are protected fields, so subclasses can change them
	 * before use.
	 */
	protected String enabledColumn = "enabled";
	protected String passwordColumn = "password";
	protected String descriptionColumn = "description";
	protected String emailColumn = "email";
	/**
	 * Setting accessTable to null turns off every read and write of access rights.
	 */
	protected String accessTable = "userAccess";
	protected String accessUserColumn = "userID";
	protected String accessColumn = "userRight";
	private final AbstractUserLoginStore uls;
	private Class<? extends Enum<?>> rightsEnumClass;
	private boolean mapProperties = true;
	
	/**
	 * Creates a {@link UserImpl} mapper
	 * @param db a database
	 * @param tableName the user table name
	 * @param idColumn a unique id table column
	 * @param displayColumn a display column
	 * @param idFactory an ID factory to use or null
	 * @param userType the user type class
	 * @throws DatabaseException as needed
	 */
	public UserImplMapper(Database<Connection> db, String tableName, String idColumn, 
			String displayColumn, IDFactory idFactory, Class<T> userType) throws DatabaseException {
		super(db, tableName, idColumn, displayColumn, idFactory, userType);
		
		// Name lookups in the login store call back into this mapper. All other login behaviour
		// comes from AbstractUserLoginStore.
		this.uls = new AbstractUserLoginStore() {
			@Override
			public User getUserForName(String name) throws DatabaseException {
				return UserImplMapper.this.getUserForName(name);
			}
			
			@Override
			public Iterable<String> getUserNames() throws DatabaseException {
				return UserImplMapper.this.getUserNames();
			}
		};
	}

	/**
	 * @return the inner {@link AbstractUserLoginStore} instance
	 */
	public AbstractUserLoginStore getUserLoginStore(){
		return uls;
	}
	
	/**
	 * Gets the enum class for right object strings
	 * @return an enum implementation class or null
	 */
	public Class<? extends Enum<?>> getRightsEnumClass() {
		return rightsEnumClass;
	}

	/**
	 * Sets the enum class for right object strings
	 * @param rightsEnumClass an enum class implementation
	 */
	public synchronized void setRightsEnumClass(Class<? extends Enum<?>> rightsEnumClass) {
		this.rightsEnumClass = rightsEnumClass;
	}

	/**
	 * @return true if user properties are stored in the user table too. Otherwise false
	 */
	public boolean isMapProperties() {
		return mapProperties;
	}

	/**
	 * True to map user properties into the user table too. Otherwise false.
	 * @param mapProperties true to map user properties
	 */
	public synchronized void setMapProperties(boolean mapProperties) {
		this.mapProperties = mapProperties;
	}
	
	@Override
	protected Map<String, Object> generateRowProperties(T user) throws WrongDataException {
		Map<String, Object> map = new HashMap<String, Object>();
		
		// Properties go in first, so the fixed user fields below override any property that uses
		// the same column key.
		if (isMapProperties()) map.putAll(user.getProperties());
		
		map.put(getDisplayColumn(), user.getName());
		map.put(passwordColumn, user.getPasswordHash());
		map.put(enabledColumn, user.isEnabled());
		map.put(descriptionColumn, user.getUserDescription());
		
		// Email is written only when the table has the email column.
		if (Misc.isObjectIn(emailColumn, (Object[]) getColumnNames())){
			map.put(emailColumn, user.getEmail());
		}
		
		return map;
	}
	
	@Override
	public synchronized Object generateNewID() throws DatabaseException {
		// With an IDFactory, IDs are requested for UserImpl.class rather than for the entry class.
		// Without one, the next integer ID is used.
		if (getIDFactory() != null) return getIDFactory().generateNewID(UserImpl.class);
		
		return getNextIntID();
	}

	@Override
	public T instantiate(RowItem row) throws Exception {
		// The casts require the enabled column to read as Boolean and the other columns as String.
		// Otherwise this throws ClassCastException.
		UserImpl user = new UserImpl(row.getID(), (String)row.getProperty(getDisplayColumn()), 
								(String)row.getProperty(passwordColumn), (Boolean)row.getProperty(enabledColumn), 
								(String)row.getProperty(descriptionColumn));
		
		if (Misc.isObjectIn(emailColumn, (Object[]) getColumnNames())){
			user.setEmail((String)row.getProperty(emailColumn));
		}
		
		if (isMapProperties()){
			// Works on a copy, so the removals below leave the row itself unchanged.
			HashMap<String, Object> map = new HashMap<String, Object>(row.getProperties());
			// remove basic user properties
			map.remove(getDisplayColumn());
			map.remove(passwordColumn);
			map.remove(enabledColumn);
			map.remove(descriptionColumn);
			map.remove(emailColumn);
			
			// set all remaining properties into the user
			user.putAll(map);
		}
		
		// Rights are set on the UserImpl before createUser is called, so the created instance is
		// built from a user that already has its rights.
		initUserRights(user);
		
		return createUser(user);
	}
	
	/**
	 * Called after the user instance has been fully initialized to create an instance of the entry class from it.
	 * The user parameter contains the ID, username, password, description, email and accessibility. If set the properties
	 * are also set.
	 * @param user the initialized user
	 * @return the user instance 
	 * @throws Exception as needed
	 */
	@SuppressWarnings("unchecked")
	protected T createUser(UserImpl user) throws Exception {
		// UserImpl and SecureUserImpl copy a user through (id, user); a subclass such as GUser
		// takes the user alone.
		try {
			return Misc.create(getEntryClass(), user.getID(), user);
		} catch (NoSuchMethodException ex) {
			return Misc.create(getEntryClass(), user);
		}
	}

	@Override
	public void verifyBeforeDelete(Object id) throws DatabaseException, SQLException {
		// Rights are deleted only after the superclass check passes. If that check throws, the
		// rights stay.
		super.verifyBeforeDelete(id);
		deleteAccessRights(id);
	}
	
	@Override
	public void handleAfterStore(T entry, boolean isInsert) throws DatabaseException, SQLException {
		// Rights are rewritten after every store, both insert and update.
		super.handleAfterStore(entry, isInsert);
		updateAccessRights(entry);
	}
	
	/**
	 * Init the user object with its accessible objects
	 * @param user the user to init
	 * @throws SQLException as needed
	 */
	protected void initUserRights(UserImpl user) throws SQLException {
		if (accessTable == null) return;
		
		HashMap<String, Object> map = new HashMap<String, Object>(1);
		map.put(accessUserColumn, user.getID());
		
		ResultSet rs = helper.filterTable(accessTable, map);
		// Cleared before reading, so rights no longer in the table are dropped from the user.
		user.clearAllAccess();
		
		try {
			while(rs.next()){
				user.setAccess(objectToRight(rs.getObject(accessColumn)), true);
			}
		}
		finally {
			rs.getStatement().close();
		}
	}

	protected Object objectToRight(Object obj){
		// Without a rights enum class, stored values are converted to plain Object.
		return sqlToJava(obj, (Class<?>) (rightsEnumClass == null ? Object.class : rightsEnumClass));
	}
	
	/**
	 * Deletes all access rights for the provided user ID
	 * @param userID the user ID
	 * @throws SQLException as needed
	 */
	protected void deleteAccessRights(Object userID) throws SQLException {
		if (accessTable == null) return;
		
		HashMap<String, Object> map = new HashMap<String, Object>(1);
		map.put(accessUserColumn, userID);
		helper.deleteRows(accessTable, map);
	}
	
	protected void updateAccessRights(UserImpl user) throws SQLException {
		if (accessTable == null) return;
		
		// Replace-all: every existing row for the user is deleted, then one row is inserted per
		// right.
		deleteAccessRights(user.getID());
		
		HashMap<String, Object> map = new HashMap<String, Object>(2);
		
		for (Object right : user.getAccessibleObjects()){
			map.clear();
			map.put(accessUserColumn, user.getID());
			// rightToObject and objectToRight must stay inverse, so that a stored right reads back
			// as the same right.
			map.put(accessColumn, rightToObject(right));
				
			helper.insertRow(accessTable, map);
		}
	}
	
	protected Object rightToObject(Object right){
		return right.toString();
	}
	
	/**
	 * @return the sorted names of all enabled users
	 * @throws DatabaseException if an error occurs while accessing the database
	 */
	public synchronized Iterable<String> getUserNames() throws DatabaseException {
		Callable<Iterable<String>> c = new Callable<Iterable<String>>() {
			@Override
			public Iterable<String> call() throws Exception {
				HashMap<String, Object> map = new HashMap<String, Object>(1);
				// Only enabled users are listed.
				map.put(enabledColumn, true);
				
				ResultSet rs = helper.filterTable(getTableName(), map);
				// The set removes duplicate names. The list is then sorted with the default-locale
				// Collator.
				HashSet<String> set = new HashSet<String>();
				
				try {
					while (rs.next()){
						set.add(rs.getString(getDisplayColumn()));
					}
				}
				finally {
					rs.getStatement().close();
				}
				
				List<String> list = Sets.asList(set);
				Collections.sort(list, Collator.getInstance());
				
				return list;
			}
		};
		
		return DBUtils.runInTransaction(c, db.getTransaction(), false);
	}
	
	/**
	 * @param name the user name
	 * @return the first user with the given username
	 * @throws DatabaseException if an error occurs while accessing the database
	 */
	@SuppressWarnings("unchecked")
	public synchronized T getUserForName(String name) throws DatabaseException {
		DBClassStore<T> store = db.getStore(getEntryClass());
		// Unlike getUserNames, there is no enabled filter here, so disabled users are found too.
		SQLMapFilter<T> filter = new SQLMapFilter<T>(getDisplayColumn(), name);
		
		return DBUtils.getFirstEntry(store, filter);
	}
}
