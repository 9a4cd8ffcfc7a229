package com.lanrerel.db;

import java.awt.datatransfer.DataFlavor;
import java.io.Serializable;

/**
 * Interface for all entries in a {@link DBClassStore}.
 * DBEntries must be serializable and thus have a no-args constructor.
 * They must uniquely identify themselves using a unique <i>ID</i>
 * that is retrieved through {@link #getID()}.
 */
public interface DBEntry extends Serializable
{
	/**
	 * Flavors for clipboard and drag-and-drop transfer of a single entry or an array of entries;
	 * DBEntrySelection offers both.
	 */
	public static final DataFlavor ENTRY_FLAVOR =
		new DataFlavor(DBEntry.class, "Database Entry");
	public static final DataFlavor ENTRY_LIST_FLAVOR =
		new DataFlavor(DBEntry[].class, "Database Entry List");
	
	public Object getID();
}
