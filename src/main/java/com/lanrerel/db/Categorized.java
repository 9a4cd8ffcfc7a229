package com.lanrerel.db;

/**
 * An interface implemented by objects that belong in a specified category
 * 
 */
public interface Categorized<T> {
	/**
	 * The category this object belongs to.
	 */
	public Category<T> getCategory();
}
