/*
 * Carries database entries or references through a Transferable for drag and drop or the
 * clipboard. The entry constructor derives one reference per entry, so entry selections offer both
 * entry and reference flavors, while reference selections offer reference flavors only.
 * getTransferData serves each flavor from the stored arrays, and the string flavor comes from the
 * first element. The static extractEntries and resolve methods turn any received Transferable back
 * into entries, looking up references in a Database's stores.
 */
package com.lanrerel.db;

import com.lanrerel.util.DefaultTransferable;
import com.lanrerel.util.DetailedString;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.util.ArrayList;

public class DBEntrySelection extends DefaultTransferable
{
	/**
	 * When not null, this array has at least one element, because both constructors turn an empty
	 * array into null; the same rule holds for references.
	 */
	private final DBEntry[] entries;
	private final DBReference[] references;
	
	/**
	 * Only references are kept here, so this selection offers reference flavors but no entry
	 * flavors.
	 */
	public DBEntrySelection(DBReference... references)
	{
		super(references);
		this.references = references == null ? null
			: references.length == 0 ? null : references;
		this.entries = null;
		this.init();
	}
	public DBEntrySelection(DBEntry... entries)
	{
		super(entries);
		this.entries = entries == null ? null
			: entries.length == 0 ? null : entries;

		if(this.entries != null)
		{
			// One reference per entry, at the same index, built by DefaultDBReference.fromEntry.
			this.references = new DBReference[this.entries.length];
			for(int i = 0; i < this.entries.length; i++)
				this.references[i] = DefaultDBReference.fromEntry(this.entries[i]);
		}
		else
		{
			this.references = null;
		}
		this.init();
	}
	
	/**
	 * Flavors are registered only for the arrays that are present.
	 */
	private void init()
	{
		if(this.entries != null)
		{
			this.addSupportedFlavor(DBEntry.ENTRY_LIST_FLAVOR);
			this.addSupportedFlavor(DBEntry.ENTRY_FLAVOR);
		}
		if(this.references != null)
		{
			this.addSupportedFlavor(DBReference.REFERENCE_LIST_FLAVOR);
			this.addSupportedFlavor(DBReference.REFERENCE_FLAVOR);
		}
	}
	
	@Override
	public Object getTransferData(DataFlavor flavor)
	throws UnsupportedFlavorException, IOException
	{
		if(flavor.equals(DBEntry.ENTRY_LIST_FLAVOR))
		{
			if(this.entries == null)
				throw new UnsupportedFlavorException(DBEntry.ENTRY_LIST_FLAVOR);
			
			// Returns a shallow copy, so a caller can reorder the result without changing this
			// selection's array.
			return this.entries.clone();
		}
		else if(flavor.equals(DBEntry.ENTRY_FLAVOR))
		{
			if(this.entries == null)
				throw new UnsupportedFlavorException(DBEntry.ENTRY_FLAVOR);
			
			if(this.entries.length < 1)
				return null;
			return this.entries[0];
		}
		else if(flavor.equals(DBReference.REFERENCE_LIST_FLAVOR))
		{
			if(this.references == null)
				throw new UnsupportedFlavorException(DBReference.REFERENCE_LIST_FLAVOR);
			
			DBReference[] refs = new DBReference[this.references.length];
			System.arraycopy(this.references, 0, refs, 0, refs.length);
			return refs;
		}
		else if(flavor.equals(DBReference.REFERENCE_FLAVOR))
		{
			if(this.references == null)
				throw new UnsupportedFlavorException(DBReference.REFERENCE_FLAVOR);
			
			// Taking the first element is enough here, because a non-null references array is
			// never empty.
			return this.references[0];
		}
		else if(flavor.equals(DataFlavor.stringFlavor))
		{
			if(this.references == null)
				return "";
				
			// The first entry is preferred over the first reference; an empty string is returned
			// only when the selection holds nothing.
			return this.entries != null ? this.extractStringFlavor(this.entries[0])
				: this.extractStringFlavor(this.references[0]);
		}
		else
		{
			return super.getTransferData(flavor);
		}
	}
	
	/**
	 * <p>
	 * Override in subclass for different behaviour
	 * </p>
	 */
	protected String extractStringFlavor(DBEntry entry)
	{
		if(entry instanceof DetailedString)
			return ((DetailedString)entry).toDetailedString();
		else
			return entry.toString();
	}
	/**
	 * <p>
	 * Override in subclass for different behaviour
	 * </p>
	 */
	protected String extractStringFlavor(DBReference ref)
	{
		String str = ref.getReferenceString();
		if(str != null && str.length() > 0)
			return str;
		
		// Used when the reference string is null or empty; for example, a reference to class
		// Person with ID 42 gives "Person: 42".
		return ref.getReferenceClass().getSimpleName() + ": " +
			ref.getReferenceID();
	}
	
	/**
	 * <p>
	 * Retrieves the entries from t - resolving references if necessary.
	 * </p>
	 * @param t the transferable
	 * @throws IOException
	 * @throws UnsupportedFlavorException
	 */
	public static ArrayList<DBEntry> extractEntries(Transferable t, Database<?> db)
	throws IOException, UnsupportedFlavorException
	{
		// Flavors are tried in the order entry list, single entry, reference list, single
		// reference, and only the first supported one is read. References that resolve to null are
		// dropped, and a Transferable with none of these flavors gives an empty list.
		ArrayList<DBEntry> list = new ArrayList<DBEntry>();
		
		if(t.isDataFlavorSupported(DBEntry.ENTRY_LIST_FLAVOR))
		{
			DBEntry[] entries = (DBEntry[])t.getTransferData(DBEntry.ENTRY_LIST_FLAVOR);
			for(DBEntry entry : entries)
			{
				if(entry instanceof DBReference)
				{
					DBReference ref = (DBReference)entry;
					entry = resolve(ref, db);
					if(entry != null)
						list.add(entry);
				}
				else
					list.add(entry);
			}
		}
		else if(t.isDataFlavorSupported(DBEntry.ENTRY_FLAVOR))
		{
			DBEntry entry = (DBEntry)t.getTransferData(DBEntry.ENTRY_FLAVOR);
			if(entry instanceof DBReference)
				entry = resolve((DBReference)entry, db);
			if(entry != null)
				list.add(entry);
		}
		else if(t.isDataFlavorSupported(DBReference.REFERENCE_LIST_FLAVOR))
		{
			DBReference[] refs = (DBReference[])t.getTransferData(DBReference.REFERENCE_LIST_FLAVOR);
			for(DBReference ref : refs)
			{
				DBEntry entry = resolve(ref, db);
				if(entry != null)
					list.add(entry);
			}
		}
		else if(t.isDataFlavorSupported(DBReference.REFERENCE_FLAVOR))
		{
			DBReference ref = (DBReference)t.getTransferData(DBReference.REFERENCE_FLAVOR);
			DBEntry entry = resolve(ref, db);
			if(entry != null)
				list.add(entry);
		}
		return list;
	}
	
	/**
	 * <p>
	 * Resolves this reference<br>
	 * If {@link DBReference#getReferenceClass()} does not have a registered store,
	 * null is returned.
	 * </p>
	 * @param ref
	 * @throws DatabaseException
	 */
	public static DBEntry resolve(DBReference ref, Database<?> db)
	throws DatabaseException
	{
		// Returns null when the database has no store for the reference's class. A result that is
		// an EntryHeader is cast to DBReference and resolved again, recursively, until a
		// non-header entry or null comes back.
		DBClassStore<? extends DBEntry> store =
			db.getStore(ref.getReferenceClass());
		if(store == null)
			return null;
			
		DBEntry entry = store.getEntry(ref.getReferenceID());
		if(entry instanceof EntryHeader)
			entry = resolve((DBReference)entry, db);
		
		return entry;
	}
}
