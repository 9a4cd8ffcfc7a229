/*
 * Listener told through fontSelectionChanged when a font selection changes.
 */
package com.lanrerel.util.gui;

import java.util.EventListener;

public interface FontSelectionListener extends EventListener {
	public void fontSelectionChanged(FontSelectionEvent ev);
}
