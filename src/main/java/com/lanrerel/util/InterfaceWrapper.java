/*
 * Puts a dynamic proxy for one interface in front of an object. Each call on the proxy reaches
 * invoke, which asks the monitor first, runs the method reflectively on the target, times it and
 * reports the result or failure.
 */
package com.lanrerel.util;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * Wraps an object in a proxy of one of its interfaces that reports each call to an
 * {@link InterfaceMonitor}.
 */
public class InterfaceWrapper implements InvocationHandler
{
	private final Object object;
	private final InterfaceMonitor monitor;

	private InterfaceWrapper(Object object, InterfaceMonitor monitor)
	{
		this.object = object;
		this.monitor = monitor;
	}

	public static <T> T wrapObject(T object, InterfaceMonitor monitor, Class<T> interfaceClass)
	{
		// The proxy implements only interfaceClass, defined in that interface's class loader.
		return interfaceClass.cast(Proxy.newProxyInstance(interfaceClass.getClassLoader(),
			new Class<?>[] { interfaceClass }, new InterfaceWrapper(object, monitor)));
	}

	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
	{
		Throwable veto = monitor.prepareInvocation(object, method, args);
		if (veto != null)
			throw veto;
		long start = System.currentTimeMillis();
		try
		{
			Object value = method.invoke(object, args);
			monitor.methodInvoked(object, method, args, System.currentTimeMillis() - start, value, null);
			return value;
		}
		catch (InvocationTargetException ex)
		{
			// Rethrowing the cause lets callers and the monitor see the target's own exception
			// rather than the reflective wrapper.
			Throwable cause = ex.getCause();
			monitor.methodInvoked(object, method, args, System.currentTimeMillis() - start, null, cause);
			throw cause;
		}
	}
}
