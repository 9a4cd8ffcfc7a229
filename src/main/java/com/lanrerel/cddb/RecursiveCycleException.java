package com.lanrerel.cddb;

/**
 * Runtime exception carrying the Composition or Group it was raised for, which getObject returns.
 */
public class RecursiveCycleException
	extends RuntimeException
{
	private static final long serialVersionUID = -6245950364803684391L;
	Object o;

	public RecursiveCycleException (Composition c) {o=c;}
	public RecursiveCycleException (Group g) {o=g;}

	public Object getObject () {return o;}
}
