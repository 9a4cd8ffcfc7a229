package com.lanrerel.util;

import java.util.ArrayList;
import java.util.List;

/**
 * This is an implementation of the <i>Composite</i> design pattern for
 * {@link Handler handlers}. It allows to aggregate multiple handlers into one.
 * 
 * 
 * @param <T>
 *            the type that the handler operates on
 * @param <E>
 *            the type of the errors that the handler generates
 */
public class HandlerList<T, E extends Exception> implements Handler<T, E> {
	/**
	 * Either an internal ArrayList or the caller's list as passed; the reference is kept, not
	 * copied, so outside changes to that list affect which handlers run.
	 */
	private final List<Handler<? super T, ? extends E>> list;

	/**
	 * Creates a new handler with an empty default list.
	 */
	public HandlerList() {
		this(new ArrayList<Handler<? super T, ? extends E>>());
	}
	
	/**
	 * Creates a new handler that operates on the handlers in the given list.
	 * 
	 * @param list the list of handler to operate on
	 * @throws NullPointerException if <code>list</code> is <code>null</code>
	 */
	public HandlerList(List<Handler<? super T, ? extends E>> list) {
		if (list == null)
			throw new NullPointerException();
		this.list = list;
	}
	
	/**
	 * Adds a handler to this list
	 * 
	 * @param handler the handler to add
	 */
	public synchronized void add(Handler<? super T, ? extends E> handler) {
		list.add(handler);
	}

	/**
	 * Removes the specified handler from this list
	 * 
	 * @param handler the handler to remove
	 * @return <code>true</code> if this results in a change of this list
	 */
	public synchronized boolean remove(Handler<? super T, ? extends E> handler) {
		return list.remove(handler);
	}
	
	/**
	 * Returns all handlers of this list. The returned list will not be <code>null</code>.
	 * Changes to this value will not modify this object; use {@link #add} or {@link #remove}
	 * for this.
	 * 
	 * @return the list of handlers
	 */
	public synchronized List<Handler<? super T, ? extends E>> getAll() {
		ArrayList<Handler<? super T, ? extends E>> value = new ArrayList<Handler<? super T, ? extends E>>();
		value.addAll(list);
		return value;
	}

	/**
	 * {@inheritDoc}
	 */
	public synchronized void handle(Object callbackSource, T item) throws E  {
		// Handlers run in list order under this object's lock; the first exception stops the
		// remaining handlers. A handler must not call add or remove on this instance during the
		// loop, since the list is being iterated.
		for (Handler<? super T, ? extends E> handler: list) {
			handler.handle(callbackSource, item);
		}
	}
}
