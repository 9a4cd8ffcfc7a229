package com.lanrerel.util;

/**
 * A hook that allows clients to provide their own 
 * set of hooks to allow plugging in and unplugging 
 * more {@link Processor}s to change the state of 
 * an object.
 * 
 *
 * @param <T> the class that represents the object
 * 	to be processed
 * @param <E> the type of the exeption thrown.
 * 
 * @see #add(Processor)
 * @see #remove(Processor)
 */
public interface ProcessorHook<T,E extends Exception>
{
	/**
	 * Adds a new processor so that it will be
	 * notified on processing.
	 * 
	 * @param processor the new processor to 
	 * 	plug in.
	 */
	public void add(Processor<T, ? extends E> processor);

	/**
	 * Removes the given processor so that it
	 * will not be notified on processing
	 * any longer.
	 * 
	 * @param processor the processor to remove.
	 * @return <code>true</code> if <code>processor</code>
	 * 	was in the list of processors before and has
	 * 	been succesfully removed.
	 */
	public boolean remove(Processor<T, ? extends E> processor);
	
}
