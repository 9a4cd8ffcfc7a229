/*
 * Extends DefaultListModel with a copy constructor that takes another ListModel's elements in
 * order, and with moves that swap an element with its neighbour. Both moves return false and
 * change nothing when the index is out of range or already at that end.
 */
package com.lanrerel.util.table;

import javax.swing.DefaultListModel;
import javax.swing.ListModel;

public class MovableListModel extends DefaultListModel {
	private static final long serialVersionUID = 7217226521189013229L;

	public MovableListModel() {
		super();
	}
	
	public MovableListModel(ListModel model) {
		for(int i=0; i<model.getSize(); i++) {
			addElement(model.getElementAt(i));
		}
	}
	
	public boolean moveDown(int index) {
		if (index < 0)
			return false;
		// With three elements only indices 0 and 1 can move down.
		if (index > size() - 2)
			return false;
		Object element = elementAt(index);
		remove(index);
		insertElementAt(element, index + 1);
		return true;
	}

	public boolean moveUp(int index) {
		if (index >= size())
			return false;
		if (index < 1)
			return false;
		Object element = elementAt(index);
		remove(index);
		insertElementAt(element, index - 1);
		return true;
	}
}
