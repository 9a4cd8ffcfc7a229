/*
 * Document listener that passes an event on to documentUpdated only when a registered formatted
 * field's text parses to a value that differs from the last one recorded for it. Fields are held
 * weakly, each mapped to its last value, and accept updates that value as it lets events through.
 * autoCommit decides whether parsing also commits the edit into the field.
 */
package com.lanrerel.util.gui;

import com.lanrerel.util.Filter;
import com.lanrerel.util.Misc;

import java.text.ParseException;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import javax.swing.JFormattedTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.Document;

public abstract class DocumentAdapter implements DocumentListener, Filter<DocumentEvent> {
	/**
	 * Weak keys drop fields once they are garbage collected. The map is synchronized, but accept
	 * still locks it while iterating, as a synchronized map requires.
	 */
	protected final Map<JFormattedTextField, Object> fieldValues = Collections
			.synchronizedMap(new WeakHashMap<JFormattedTextField, Object>());
	private boolean autoCommit;

	public DocumentAdapter(JFormattedTextField... fields) {
		this(false, fields);
	}

	public DocumentAdapter(boolean autoCommit, JFormattedTextField... fields) {
		this.autoCommit = autoCommit;
		if (fields != null) {
			for (JFormattedTextField field : fields) {
				add(field);
			}

		}
	}

	public boolean isAutoCommit() {
		return autoCommit;
	}

	public synchronized void setAutoCommit(boolean autoCommit) {
		this.autoCommit = autoCommit;
	}

	/**
	 * Seeds the last value from the current text, or from the field's own value if the text does
	 * not parse.
	 */
	public void add(JFormattedTextField field) {
		try {
			fieldValues.put(field, field.getFormatter().stringToValue(field.getText()));
		} catch (ParseException ex) {
			fieldValues.put(field, field.getValue());
		}
	}

	public void remove(JFormattedTextField field) {
		fieldValues.remove(field);
	}

	public JFormattedTextField[] getFields() {
		return fieldValues.keySet().toArray(new JFormattedTextField[0]);
	}

	public abstract void documentUpdated(DocumentEvent ev);

	public void insertUpdate(DocumentEvent ev) {
		if (accept(ev)) {
			documentUpdated(ev);
		}
	}

	public void removeUpdate(DocumentEvent ev) {
		if (accept(ev)) {
			documentUpdated(ev);
		}
	}

	public void changedUpdate(DocumentEvent ev) {
		if (accept(ev)) {
			documentUpdated(ev);
		}
	}

	/**
	 * For the field owning the document, empty text, a parse failure or a value Misc.same reports
	 * unchanged rejects the event. For example, text going from 5 to 50 stores 50 and accepts. An
	 * event from no registered field is accepted.
	 */
	public boolean accept(DocumentEvent ev) {
		synchronized (fieldValues) {
			for (JFormattedTextField field : fieldValues.keySet()) {
				if (field == null) {
					continue;
				}

				Document doc = field.getDocument();
				if (doc.equals(ev.getDocument())) {
					String txt = field.getText();
					if (txt.length() == 0) {
						return false;
					}

					Object old = fieldValues.get(field);
					JFormattedTextField.AbstractFormatter formatter = field.getFormatter();
					Object value = field.getValue();
					try {
						if (autoCommit) {
							field.commitEdit();
							value = field.getValue();
						} else {
							value = formatter.stringToValue(txt);
						}

						if (Misc.same(value, old)) {
							return false;
						}
					} catch (ParseException ignore) {
						return false;
					}

					fieldValues.put(field, value);
				}
			}
			return true;
		}
	}
}
