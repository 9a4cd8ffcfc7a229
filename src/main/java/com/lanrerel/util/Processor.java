package com.lanrerel.util;

/**
 * Describes an entity that processes one type of data <code>T</code> into
 * a different or possibly similar type that has the same nature. Instances
 * are either stateless or self manage their states in a central manner
 * such that a call to {@link #process(Object)} is stateless.
 * 
 * Implementations are free to lose as much of the precision in their
 * processing step as they deem necessary. This ought not to be the 
 * case in general but is perfectly legal. In particular,
 * implementations must document their behavior on {@code null} values
 * to be passed and processed.
 * 
 *
 * @param <T> the class instance that represents the processed
 * 	objects.
 * @param <E> the type of the exception thrown.
 */
public interface Processor<T,E extends Exception> 
{
	/**
	 * Carries out processing on the given input value
	 * <code>input</code> and hands it over to the next 
	 * instance in the recursively processors are 
	 * implemented. Objects are passed by reference 
	 * but must be copied if intermediate instances
	 * cannot agree on the next one.<br>
	 * Code must be thread safe if not stated 
	 * otherwise.
	 * <p>
	 * It is possible, that the resulting object 
	 * also indicates an error that will be passed 
	 * to the other processors in the list. Should 
	 * there be such an error, then it is advised 
	 * that this method returns <code>null</code>.
	 * </p>
	 * <p>
	 * For efficiency, implementations are advised to 
	 * implement a check in the outset.
	 * </p>
	 * 
	 * @param input the input source that is processed
	 * @return the processed source without
	 * 	making a copy of the source if
	 * 	possible or the source again, if
	 * 	required due to a nested 
	 * 	{@link Processor}.
	 * @throws E if any unexpected and 
	 * 	uncorrectable deviation of the
	 * 	content of the object was met.
	 * 
	 * @see Transformer
	 */
	public T process(T input) throws E;
}
