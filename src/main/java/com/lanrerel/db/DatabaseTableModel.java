/*
 * Presents a Swing table with one row per entry class that the database has a store for, sorted
 * with the default UniversalComparator, and shows each class next to its current entry count. The
 * constructor takes a snapshot of the class list and registers the model as a store listener, and
 * finalize unregisters it. Of the listener callbacks only databaseUpdated does anything: it queues
 * a refresh of the size cell on the Swing event thread. Sizes are never cached, so each read of
 * column 1 runs a size query on that store inside a transaction.
 */
package com.lanrerel.db;

import com.lanrerel.util.Sets;
import com.lanrerel.util.UniversalComparator;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;

public class DatabaseTableModel extends AbstractTableModel implements DBStoreListener {

	private static final long serialVersionUID = -4961318757140578795L;
	
	/**
	 * the database whose stores are listed; update events whose source store belongs to another
	 * database are compared against it and ignored.
	 */
	Database<?> db = null;
	/**
	 * row order of the table; it is filled once in the constructor and never changed, so stores
	 * that become available later get no row.
	 */
	List<Class<? extends DBEntry>> list = null;
	
	public DatabaseTableModel(Database<?> db) {
		this.db = db;
		list = Sets.asList(db.getAvailableClassStores());
		
		// Sort the list ...
		Collections.sort(list, UniversalComparator.getDefaultInstance());
		
		// the matching removeStoreListener call is in finalize.
		db.addStoreListener(this);
	}
	
	@Override
	public int getRowCount() {
		return list.size();
	}

	@Override
	public int getColumnCount() {
		return 2;
	}

	@Override
	public Object getValueAt(int row, int column) {
		// the row indexes directly into the sorted class list, so a row outside 0..size-1 fails in
		// List.get.
		final Class<? extends DBEntry> c = list.get(row);
		
		switch (column) {
			case 0 : return c;
			// the count is queried afresh on every call, so each render of this column costs one
			// store size call.
			case 1 : return getSize(c);
			default : throw new IllegalArgumentException("not a valid column: " + column);
		}
	}
	
	/**
	 * wraps store.size(null) in a Callable and runs it through DBUtils.runInTransaction with the
	 * database's current transaction; because getValueAt cannot declare checked exceptions, a
	 * DatabaseException is rethrown wrapped in a RuntimeException.
	 */
	private int getSize(final Class<? extends DBEntry> c) {
		Callable<Integer> task = new Callable<Integer>() {
			public Integer call() throws DatabaseException {
				return db.getStore(c).size(null);
			}
		};
		try {
			return DBUtils.runInTransaction(task, db.getTransaction(), false);
		} catch (DatabaseException  ex) {
			throw new RuntimeException(ex);
		}	
	}

	@Override
	public String getColumnName(int column) {
		switch (column) {
			case 0 : return "class";
			case 1 : return "size";
			// columns beyond 1 fall back to AbstractTableModel's spreadsheet-style letter names.
			default : return super.getColumnName(column);
		}
	}

	@Override
	public Class<?> getColumnClass(int column) {
		switch (column) {
			case 0 : return Class.class;
			case 1 : return Integer.class;
			default : return super.getColumnClass(column);
		}
	}
	
	@Override
	protected void finalize() {
		db.removeStoreListener(this);
	}

	@Override
	public void prepareDatabaseCall(DBClassStore<?> dbstore, DBClassStore.DBMethod method, Object parameter) throws DBVetoException {
	}

	@Override
	public void databaseAccessed(DBClassStore<?> dbstore, DBClassStore.DBMethod method, Object parameter, long timeTaken) {
	}

	@Override
	public void fetchCall(DBClassStore<?> store, DBEnumeration<?> e, String method, long timeTaken) {
	}

	@Override
	public void databaseError(DBClassStore<?> dbstore, Throwable t, DBClassStore.DBMethod method, Object parameter) {
	}

	@Override
	public void databaseUpdated(final DBUpdateEvent event, long timeTaken) {
		// the callback can arrive on any thread, and table model events must be fired on the Swing
		// event dispatch thread, so all the work is deferred there with invokeLater.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				if (!event.getSource().getDatabase().equals(db))
					return;
				
				// events of type UPDATE leave the row alone; only the other store methods lead to
				// a size refresh.
				if (event.getType().equals(DBClassStore.DBMethod.UPDATE))
					return;
				
				Class<?> c = event.getSource().getEntryClass();
				int row = list.indexOf(c);
				
				// only the size cell of that class's row is redrawn, since the class column never
				// changes.
				fireTableCellUpdated(row, 1);			
			}
		});
	}
}
