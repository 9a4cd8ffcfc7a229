package com.lanrerel.image;

import com.lanrerel.db.DBEntry;
import com.lanrerel.db.TransactionRequired;
import com.lanrerel.util.Filter;
import com.lanrerel.util.Monitor;

import java.io.IOException;

/**
 * An entry manager that is capable of providing
 * basic image capabilities.
 */
public interface ImageEntryManager<T extends DBEntry> extends TransactionRequired {

	/**
	 * Updates the thumbnails in the database.
	 * @param length the thumbnail size
	 * @param filter A filter to exclude unwanted samples
	 * @param monitor A monitor to watch the progress
	 */
	public void refreshThumbnails(
			final int length, 
			Filter<? super T> filter, 
			Monitor monitor) 
	throws IOException;
	
}
