package com.lanrerel.util;

/**
 * Signals that an optional feature is not available for this object or configuration.
 */
public class OptionNotAvailableWarning extends GeneralWarning
{
	private static final long serialVersionUID = 1L;

	public OptionNotAvailableWarning()
	{
		super("option not available");
	}
}
