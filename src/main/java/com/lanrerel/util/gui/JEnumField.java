/*
 * Shows the constants of an enum type in a combo box and caches the selection in value. The
 * combo's action listener refreshes the cache and fires a "value" property change, so
 * getRelevantValue reads the cache rather than the combo.
 */
package com.lanrerel.util.gui;

import com.lanrerel.util.ValueRetriever;
import com.lanrerel.util.ValueSetter;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComboBox;
import javax.swing.JPanel;

/**
 * Chooses one constant of an enum type; fires "value" when the choice changes.
 */
public class JEnumField<E extends Enum<E>> extends JPanel implements ValueRetriever<E>, ValueSetter<E>, EditableComponent
{
	private static final long serialVersionUID = 1L;
	private final Class<E> type;
	private final JComboBox<E> combo;
	private E value;

	public JEnumField(Class<E> type)
	{
		super(new BorderLayout());
		this.type = type;
		combo = new JComboBox<E>(type.getEnumConstants());
		// The combo starts on the first constant, or null for a type without constants.
		value = type.cast(combo.getSelectedItem());
		combo.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ev)
			{
				E old = value;
				value = JEnumField.this.type.cast(combo.getSelectedItem());
				// firePropertyChange sends nothing when old and new are equal and not null, so
				// reselecting the same constant notifies no one.
				firePropertyChange("value", old, value);
			}
		});
		add(combo);
	}

	public E getRelevantValue()
	{
		return value;
	}

	/**
	 * Selects the constant; null selects none.
	 */
	public void setRelevantValue(E value)
	{
		combo.setSelectedItem(value);
	}

	public boolean isEditable()
	{
		return combo.isEnabled();
	}

	public void setEditable(boolean flag)
	{
		combo.setEnabled(flag);
	}
}
