package com.lanrerel.util.gui;

import com.lanrerel.Debug;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

/**
 * JComboButton displays a combobox with JButton instances instead of String items. 
 * Clicking on the combobox will trigger a click on the chosen button subject to
 * performActionOnSelect.
 */
public class JComboButton extends JComboBox
{
	private static final long serialVersionUID = 0L;

	/**
	 * Constructs an empty combo button.
	 */
	public JComboButton()
	{
		init();
	}
	
	/**
	 * Instantiates a JComboButton with the given button items.
	 * 
	 * @param button the button items to put in the combobox
	 */
	public JComboButton(JButton ... button)
	{
		super((button.length==0)?null:button);
		init(button);
	}

/* ------------------------------------------------------------------------------------------------------- */	
	
	private void init(JButton ... button)
	{
		ListCellRenderer renderer = new DefaultListCellRenderer()
		{
			private static final long serialVersionUID = 0L;

			public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean hasFocus)
			{
				if (value instanceof Component)
				{
					// The JButton instance itself is returned as the cell, so the list and the
					// closed combo paint the real button.
					return (Component)value;
				}
				return super.getListCellRendererComponent(list, value, index, isSelected, hasFocus);
			}
		};
		setRenderer(renderer);
		addMouseListener(new MouseAdapter()
		{
			public void mouseClicked(MouseEvent ev)
			{
				ev.consume();
				// A mouse click on the combo re-runs the action even when the selection does not
				// change, so the current button is clicked again. The null event is never read.
				actionPerformed(null);
			}
		});
		// The combo listens to its own action events, and JComboBox fires one on every
		// setSelectedItem, even when the item is already selected.
		addActionListener(this);
		if (button.length > 0) 
		{
			setSelectedItem(button[0]);
		}
	}

	boolean internal = false;
	@Override
	public void actionPerformed(ActionEvent ev)
	{
		Object obj = getSelectedItem();
		if (obj instanceof JComponent)
		{
			setToolTipText(((JComponent)obj).getToolTipText());
		}
		else
		{
			setToolTipText(null);
		}
		if (internal) return;
		// Selections made by addItem, or by setSelectedItem from code while performActionOnSelect
		// is false, only refresh the tooltip. Every other selection clicks the selected button.
		if (obj instanceof JButton) ((JButton)obj).doClick();
	}
	
	@Override
	public void addItem(Object obj)
	{
		// The first item added to an empty model becomes selected and fires an action event. The
		// flag keeps that from clicking the button.
		internal = true;
		super.addItem(obj);
		internal = false;
	}
	
	boolean performActionOnSelect = false;
	/**
	 * Defines if performing the action for this combo button should happen 
	 * on program-triggered setSelectedItem() calls. The default setting is false.
	 * @param flag if action shall be performed on program-triggered calls
	 */
	public void setPerformActionOnSelect(boolean flag)
	{
		performActionOnSelect = flag;
	}
	
	public boolean getPerformActionOnSelect()
	{
		return performActionOnSelect;
	}
	
	@Override
	public void setSelectedItem(Object obj)
	{
		// A pick from the open popup reaches here through setSelectedIndex as well, and always
		// clicks the button.
		if (!performActionOnSelect && !isPopupVisible()) 
		{
			internal = true;
		}
		// With performActionOnSelect true, reselecting the current button from code clicks it
		// again.
		super.setSelectedItem(obj);
		internal = false;
	}
	
	public static void test()
	{
		class BAction extends MyAbstractAction
		{
			private static final long serialVersionUID = 1L;
			
			public BAction(String msg) 
			{
				super(msg);
			}

			@Override
			public void performAction(ActionEvent e, Component parent) 
			{
				Debug.show(getValue(NAME));
			}
		}
		JComboButton cb = new JComboButton(
			new JButton(new BAction("1")),
			new JButton(new BAction("2")));
		
		cb.setPerformActionOnSelect(true);
		new JMainFrame(cb).setVisible(true);
	}
}
