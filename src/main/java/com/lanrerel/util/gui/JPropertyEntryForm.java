/*
 * Extends the entry form with committing: the edited entry is handed to an optional ValueSetter
 * and then stored through an optional DBClassStore. When a store is present, the entry's class
 * must be assignable to the store's entry class; this is checked at construction and on every
 * setEntry, with a ClassCastException on mismatch.
 */
package com.lanrerel.util.gui;

import com.lanrerel.db.DBClassStore;
import com.lanrerel.db.DBUtils;
import com.lanrerel.db.Database;
import com.lanrerel.db.PropertyEntry;
import com.lanrerel.sql.MappingInfo;
import com.lanrerel.util.ValueSetter;

import java.awt.Component;

public class JPropertyEntryForm<T extends PropertyEntry> extends JPropertyEntryComponent implements FormValidator<T>
{
	private static final long serialVersionUID = -5195991994770424196L;
	protected DBClassStore<T> store;
  protected ValueSetter<T> setter;
	
	public JPropertyEntryForm(T entry, Database<?> db)
	{
		// Looks up the store for the entry's class and uses the MappingInfo column names as the
		// property keys.
		this(entry, (DBClassStore<T>) db.getStore(entry.getClass()), db.queryStoreForInterface(entry.getClass(), MappingInfo.class).getColumnNames());
	}
	
	public JPropertyEntryForm(T entry, DBClassStore<T> store, String... propertyKeys)
	{
	  super(entry, propertyKeys);
	  this.store = store;
	  // The check runs after the superclass has already built the form, because the store is
	  // assigned only after the super call.
	  checkType();
	}
	
	/**
	 * No store is set here, so no type check is needed.
	 */
	public JPropertyEntryForm(T entry, ValueSetter<T> setter, String... propertyKeys)
	{
	  super(entry, propertyKeys);
	  this.setter = setter;
	}
	
	public JPropertyEntryForm(T entry, ValueSetter<T> setter, DBClassStore<T> store, String... propertyKeys)
	{
	  this(entry, setter, store, true, propertyKeys);
	}
	
  public JPropertyEntryForm(T entry, ValueSetter<T> setter, DBClassStore<T> store, boolean initComponent, String... propertyKeys)
  {
    this(entry, setter, store, 4, 20, initComponent, propertyKeys);
  }
	
  public JPropertyEntryForm(T entry, ValueSetter<T> setter, DBClassStore<T> store, int padding, int maxRows, String... propertyKeys)
  {
    this(entry, setter, store, padding, maxRows, true, propertyKeys);
  }
  
	public JPropertyEntryForm(T entry, ValueSetter<T> setter, DBClassStore<T> store, int padding, int maxRows, boolean initComponent, String... propertyKeys)
	{
	  super(entry, padding, maxRows, initComponent, propertyKeys);
	  this.setter = setter;
	  this.store = store;
    checkType();
	}
	
  /**
   * Does nothing when there is no store.
   */
  void checkType()
  {
    if(store != null) if(!store.getEntryClass().isAssignableFrom(entry.getClass())) throw new ClassCastException("wrong class: " + entry.getClass());
  }
	
	@Override
	public synchronized void setEntry(PropertyEntry entry) throws ClassCastException
	{
    // the new entry must fit the store before it replaces the current one
    if(store != null) if(!store.getEntryClass().isAssignableFrom(entry.getClass())) throw new ClassCastException("wrong class: " + entry.getClass());
		super.setEntry(entry);
	}
	
	@Override
	public synchronized T commitFormAction(Component formComponent) throws IllegalArgumentException, Exception
	{
	  // The setter runs before the store commit, each is skipped when null, and the same entry
	  // object is returned.
	  if(setter != null) ((ValueSetter)setter).setRelevantValue(entry);
	  if(store != null) DBUtils.commitEntry(store, (T) entry);
		return (T)entry;
	}
}
