/*
 * Extends ObjectAnalyzer so that data can also come from a DBClassStore instead of an iterable or
 * a retriever. When a store is set, enumeration fetches from it with the current filter, and
 * matrix and grid loading run inside the store's database transaction; otherwise each of these
 * operations defers to ObjectAnalyzer. setData replaces earlier data through clearData, which also
 * drops the store.
 */
package com.lanrerel.db;

import com.lanrerel.math.DataMatrix;
import com.lanrerel.math.DataParser;
import com.lanrerel.math.ObjectAnalyzer;
import com.lanrerel.math.TimeDataGrid;
import com.lanrerel.util.Filter;
import com.lanrerel.util.Monitor;
import com.lanrerel.util.Task;
import com.lanrerel.util.ValueRetriever;

import java.io.IOException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

/**
 * generic analysis class for database entries that makes grids and matrices available
 */
public class EntryAnalyzer<T extends DBEntry> extends ObjectAnalyzer<T> {
	
	/**
	 * null means the superclass's data source is used; non-null switches enumerate,
	 * createLoadedMatrix and loadGrid to the store.
	 */
	private DBClassStore<T> store;

	public EntryAnalyzer() {
		// the raw cast lets the untyped empty list pass as the superclass's element type.
		super((List) Collections.emptyList());
	}
	
	public EntryAnalyzer(Iterable<T> data) {
		super(data, null);
	}
	
	public EntryAnalyzer(Iterable<T> data, Filter<? super T> filter) {
		super(data, filter);
	}
	
	public EntryAnalyzer(DBClassStore<T> store) {
		this(store, null);
	}
	
	public EntryAnalyzer(DBClassStore<T> store, Filter<? super T> filter) {
		setData(store, filter);
	}
	
	public EntryAnalyzer(ValueRetriever<Enumeration<T>> retriever) {
		super(retriever);
	}
	
	@Override
	protected synchronized void clearData() {
		super.clearData();
		store = null;
	}
	
	public synchronized void setData(DBClassStore<T> store) {
		setData(store, null);
	}
	
	public synchronized void setData(DBClassStore<T> store, Filter<? super T> filter) {
		// a null store is rejected; to go back to superclass data, clearData resets the store to
		// null.
		if (store == null)
			throw new NullPointerException();
		
		// clearData must run first because it nulls the store field; swapping the two lines would
		// drop the new store.
		clearData();
		this.store = store;
		setFilter(filter);
	}
	
	public synchronized DBClassStore<T> getStore() {
		return store;
	}
	
	@Override
	public synchronized DBEnumeration<T> enumerate() throws IOException {
		if (store != null) {
			return store.fetch(getFilter());
		} else {
			// superclass data is wrapped into a DBEnumeration so both branches return the same
			// type.
			return AbstractDBEnumeration.wrap(super.enumerate());
		}
	}
	
	@Override
	public synchronized DataMatrix<T> createLoadedMatrix(DataParser<? super T> parser, final Monitor mon) throws IOException {
		if (store == null) {
			return super.createLoadedMatrix(parser, mon);
		} else {
			final DataMatrix<T> matrix = new DataMatrix<T>(parser);
			
			// load the data inside a transaction
			Task<IOException> task = new Task<IOException>() {
				public void runTask() throws IOException {
					// enumerate is called inside the task, so the store fetch runs within the
					// transaction opened below.
					matrix.addData(enumerate(), mon);					
				}			
			};		
			
			DBUtils.runInTransaction(task, store.getDatabase().getTransaction(), false);			
			
			return matrix;
		}
	}
	
	@Override
	public synchronized void loadGrid(TimeDataGrid<T> grid, final Monitor mon) throws IOException {
		if (store == null) {
			super.loadGrid(grid, mon);
		} else {
			
			// load the data inside a transaction
			Task<IOException> task = new Task<IOException>() {
				public void runTask() throws IOException {
					// like createLoadedMatrix, the enumeration is opened inside the task so
					// fetching happens within the transaction.
					grid.addData(enumerate(), mon);
				}		
			};		
			
			DBUtils.runInTransaction(task, store.getDatabase().getTransaction(), false);
		}
	}
}
