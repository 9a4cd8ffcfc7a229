package com.lanrerel.util;

import java.lang.reflect.Method;

/**
 * Watches calls made through an interface (see {@link InterfaceWrapper}).
 */
public interface InterfaceMonitor
{
	/**
	 * Called before the method runs.
	 *
	 * @return null to let the call proceed, or a Throwable that is thrown instead of the call
	 */
	Throwable prepareInvocation(Object object, Method method, Object[] args);

	/**
	 * Called after the method ran.
	 *
	 * @param timeTaken milliseconds the call took
	 * @param returnValue the value returned (null when throwable is set)
	 * @param throwable what the call threw, or null
	 */
	void methodInvoked(Object object, Method method, Object[] args, long timeTaken, Object returnValue,
		Throwable throwable);

	/**
	 * Does nothing and lets every call proceed.
	 */
	public static class Adapter implements InterfaceMonitor
	{
		public Throwable prepareInvocation(Object object, Method method, Object[] args)
		{
			return null;
		}

		public void methodInvoked(Object object, Method method, Object[] args, long timeTaken,
			Object returnValue, Throwable throwable)
		{
		}
	}
}
