package com.lanrerel.util;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of {@link Processor} that arranges processors 
 * recursively one after the other.
 * 
 *
 * @param <T> the class that represents the object
 * 	to be processed
 * @param <E> the type of the exeption thrown.
 */
public class ProcessorList<T,E extends Exception> implements Processor<T,E>,ProcessorHook<T,E>
{
	/**
	 * Maintains a number of processors that
	 * do the processing.
	 */
	private final List<Processor<T,? extends E>> list;
	
	/**
	 * Creates a new default processor list that does not contain
	 * any {@link Processor} yet.
	 * 
	 * @see #ProcessorList(List)
	 */
	public ProcessorList()
	{
		// The default backing list allows duplicates and keeps insertion order, which is the order
		// in which processing runs.
		this(new ArrayList<Processor<T,? extends E>>());
	}
	
	/**
	 * Creates a new list of processors that is backed by
	 * <code>processors</code>.
	 * 
	 * @param processors a list filled with <code>Processor</code>
	 * 	instances.
	 * @throws NullPointerException if <code>processors == null</code>.
	 * 
	 * @see #ProcessorList()
	 */
	public ProcessorList(final List<Processor<T,? extends E>> processors)
	{
		if(processors == null) throw new NullPointerException();
		// The list is used without copying. Changes the caller makes to it later affect this
		// instance and bypass its lock.
		list = processors;
	}
	
	/**
	 * Adds a new processors so that a call to
	 * {@link #process(Object)} will notify 
	 * <code>processor</code>.
	 * @param processor the new processor to 
	 * 	plug in.
	 * @throws NullPointerException if <code>processor == null</code>.
	 */
	public synchronized void add(final Processor<T,? extends E> processor)
	{
		// Nulls are rejected here, but a list passed to the constructor may already contain them.
		if(processor==null) throw new NullPointerException();
		list.add(processor);
	}
	
	/**
	 * Removes the given type of processor so that a call to
	 * {@link #process(Object)} will not notify <code>processor</code>
	 * any longer.
	 * @param processor the processor to remove.
	 * @return <code>true</code> if <code>processor</code>
	 * 	was in the list of processors before and has
	 * 	been succesfully removed.
	 */
	public synchronized boolean remove(final Processor<T,? extends E> processor)
	{
		return list.remove(processor);
	}
	
	/**
	 * Gets the number of processors in this list.
	 * @return the number of processors in this list.
	 */
	public int size()
	{
		return list.size();
	}
	
	/**
	 * Removes all processors from this list.
	 */
	public synchronized void clear()
	{
		list.clear();
	}
	
	/**
	 * Gets a static list of all processors attached
	 * to this list at the time of the call.
	 * @return a static list containing all processors
	 * 	found in this list.
	 */
	public synchronized List<Processor<T,? extends E>> getAll()
	{
		// A snapshot copy, so iterating it does not see later additions or removals.
		return new ArrayList<Processor<T,? extends E>>(list);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public synchronized T process(T input) throws E
	{
		// With no processors the input comes back unchanged, even when it is null.
		if(list.isEmpty()) return input;
		for(Processor<T,? extends E> processor:list)
		{
			// Skips nulls that entered through the constructor's list.
			if(processor==null) continue;
			// Each output becomes the next processor's input, in list order. An exception stops
			// the chain, and the remaining processors do not run.
			input=processor.process(input);
		}
		return input;
	}
}
