/*
 * Contract for components whose editability can be read and switched.
 */
package com.lanrerel.util.gui;

public interface EditableComponent {
	public boolean isEditable();

	public void setEditable(boolean editable);
}
