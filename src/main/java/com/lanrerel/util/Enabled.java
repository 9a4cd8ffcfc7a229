package com.lanrerel.util;

/**
 * Objects that can be switched on and off.
 */
public interface Enabled
{
	boolean isEnabled();

	void setEnabled(boolean flag);
}
