/*
 * Callback interface told when a database's current user or its available stores change.
 */
package com.lanrerel.db;

public interface DBConfigListener
{
	public void currentDBUserChanged(Database<?> database);
	
	public void availableStoresChanged(Database<?> database);
}
