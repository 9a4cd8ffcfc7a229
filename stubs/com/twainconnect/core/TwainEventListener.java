/*
 * Stand-in for com.twainconnect.core.TwainEventListener of the Windows TWAIN scanner library that
 * cannot be had here (see TwainConnect).
 */
package com.twainconnect.core;

import java.util.EventListener;

public interface TwainEventListener extends EventListener
{
	void twainImageCaptured(TwainEvent ev);
}
