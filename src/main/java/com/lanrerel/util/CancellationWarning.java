package com.lanrerel.util;

/**
 * Signals that a running operation was cancelled, usually through a disabled {@link Monitor}.
 */
public class CancellationWarning extends GeneralWarning
{
	private static final long serialVersionUID = 1L;

	public CancellationWarning()
	{
		super("cancelled");
	}
}
