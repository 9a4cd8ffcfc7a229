package com.lanrerel.util;

/**
 * This interface is implemented by various handler classes in order to
 * provide some functionality. It all boils down to the <code>handle</code>
 * method that must be implemented for each class that implements this
 * interface.
 * 
 * @param <T>
 *            the type of the argument to pass to this handler
 * @param <E>
 *            the type of the exception that this handler may throw
 */
public interface Handler<T, E extends Exception> {
	/**
	 * This method is called by sender to physically process the data and
	 * do the work of the handler.
	 * 
	 * @param callbackSource
	 *            the sender that called the handler
	 * @param item
	 *            the data to process
	 * @throws E
	 *             if handling the item fails
	 */
	public void handle(Object callbackSource, T item) throws E;
}
