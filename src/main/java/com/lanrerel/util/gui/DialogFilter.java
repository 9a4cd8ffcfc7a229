/*
 * Filter that asks the user in a modal yes/no dialog, showing Menus' component for the entry. Only
 * Yes accepts, so No or closing the dialog rejects.
 */
package com.lanrerel.util.gui;

import com.lanrerel.util.Filter;
import com.lanrerel.util.ValueRetriever;

import java.awt.Component;
import java.io.IOException;

import javax.swing.JComponent;
import javax.swing.JOptionPane;

public class DialogFilter<T> implements Filter<T> {
	private ValueRetriever<Component> parentRetriever;

	public DialogFilter(ValueRetriever<Component> parentRetriever) {
		this.parentRetriever = parentRetriever;
	}

	public boolean accept(T entry) {
		Component parent;
		try {
			// With no retriever, or on an IOException, the dialog has no parent component.
			parent = parentRetriever == null ? null : parentRetriever.getRelevantValue();
		} catch (IOException ex) {
			parent = null;
		}

		JComponent comp = Menus.getComponentFor(entry);
		int answer = JOptionPane.showConfirmDialog(parent, comp, "Accept this entry?",
				JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
		return answer == JOptionPane.YES_OPTION;
	}
}
