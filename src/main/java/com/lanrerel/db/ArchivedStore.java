package com.lanrerel.db;

import com.lanrerel.Todo;
import com.lanrerel.util.Filter;

/**
 * A store that provides archiving functionalities.
 * 
 */
@Todo
public interface ArchivedStore<T> {
	/**
	 * While enabled, reads and counts also include the archive.
	 */
	public boolean isArchiveEnabled();

	public void setArchiveEnabled(boolean flag);

	/**
	 * whether a delete statement or others must be executed towards the archive
	 */
	public boolean isEnableArchiveEdit();

	public void setEnableArchiveEdit(boolean enableArchiveEdit);

	/**
	 * Returns the number of entries moved out of the main store.
	 */
	public int moveToArchive(Filter<? super T> filter) throws DatabaseException;
}
