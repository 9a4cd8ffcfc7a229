package com.lanrerel.db;

import com.lanrerel.util.Filter;
import com.lanrerel.util.PatternExtractor;

import java.util.Collection;
import java.util.List;

/**
 * A store interface that supports multiple category implementation.
 * 
 */
public interface CategoryManager extends TransactionRequired {
	public List<? extends Category<?>> getTopCategories() throws DatabaseException;

	/**
	 * Category.Entry delegates its getSubCategories here, passing a reference built from the entry
	 * itself.
	 */
	public List<? extends Category<?>> getSubCategories(DBReference id) throws DatabaseException,
			IllegalArgumentException;

	public Iterable<Object> getAllSubCategoryIDs(DBReference id) throws DatabaseException, IllegalArgumentException;

	public boolean isLeaf(DBReference categoryID) throws DatabaseException, IllegalArgumentException;

	public boolean isUsed(DBReference categoryID) throws DatabaseException, IllegalArgumentException;

	/***
	 * Registers a category use for a given store.
	 */
	public <S extends DBEntry> PatternExtractor<Object, Filter<S>> registerCategoryUse(DBClassStore<S> store, PatternExtractor<Object, Filter<S>> extractor);

	public Collection<DBClassStore<?>> getCategoryUserStores();

	/***
	 * Returns the Filter that defines all the items of the given type whose {@link Category} match the category of the given value.
	 */
	public <S extends DBEntry> Filter<S> getCategoryUsageFilterFor(Class<S> type, Object categoryValue);
}
