/*
 * Keeps login users in a map keyed by lower-cased user name, so lookups and replacements ignore
 * case; every method is synchronized on the store.
 */
package com.lanrerel.db;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

/**
 * a simple default login store that keeps all users in a hashmap
 */
public class DefaultUserLoginStore extends AbstractUserLoginStore {
	
	private HashMap<String, User> users = new HashMap<>();
	
	/**
	 * a null varargs array is accepted and leaves the store empty.
	 */
	public DefaultUserLoginStore(User... users) {
		if (users != null) {
			for (User user : users) {
				addUser(user);
			}
		}
	}
	
	public synchronized boolean addUser(User user) {
		// returns true when a user with the same name, ignoring case, was replaced: adding "Bob"
		// and then "bob" returns false and then true, and keeps only the second user.
		return users.put(user.getName().toLowerCase(), user) != null;
	}
	
	public synchronized boolean removeUser(User user) {
		return users.remove(user.getName().toLowerCase()) != null;
	}
	
	public synchronized User[] getAllUsers() {
		return users.values().toArray(new User[users.size()]);
	}
	
	@Override
	public synchronized User getUserForName(String name) throws DatabaseException {
		return users.get(name.toLowerCase());
	}
	
	@Override
	public synchronized Iterable<String> getUserNames() {
		// returns the names as stored in the users, sorted in String natural order, which puts
		// upper-case letters before lower-case.
		ArrayList<String> list = new ArrayList<>(users.size());
		
		for (User user : users.values())
			list.add(user.getName());
		
		Collections.sort(list);
		
		return list;
	}
}
