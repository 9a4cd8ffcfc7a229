package com.lanrerel.util;

import java.io.IOException;

/**
 * Query Mechanisms are defined as interfaces that are 
 * able to rediscover data that has the approriate id.
 * A query mechanism may be linked to query types that
 * discover a particular type of data according to 
 * their corresponding id's disjointly distributed over 
 * a fixed set of types or to a generic query type that can
 * discover hold all objects and gather them accordingly.
 * 
 */
public interface QueryMechanism
{
	/**
	 * Retrieves an object with the given <code>id</code>
	 * and returns it as an instance of type 
	 * <code>dataClass</code> it was to our knowledge
	 * changed into at creation.
	 * 
	 * @param <T> the class of the data type that is 
	 * 	return if found at all.
	 * @param dataClass the class of the data object
	 * 	to return.
	 * @param id the id of the oject to retrieve.
	 * 
	 * @return an instance of the required data type
	 * 	<code>dataClass</code> or <code>null</code>
	 * 	if no appropriate object with id <code>id</code>
	 * 	was found.
	 * 
	 * @throws IOException if an error occurred during
	 * 	the retrieval.
	 * @throws IllegalArgumentException if the IO resource
	 * 	behind the retrieval is dysfunctional.
	 */
	public <T> T query(final Class<T> dataClass,final Object id) throws IOException,IllegalArgumentException;
}
