/*
 * Keeps the chosen font in font and builds it from four controls. The family list, the size
 * spinner and the bold and italic boxes each call update, which assembles a Font from their states
 * and passes it to select. select stores it, sets it on the preview and notifies the
 * FontSelectionListeners. setSelectedFont fills the controls while updating is set, so their
 * change events build no intermediate fonts, then selects the given font once.
 */
package com.lanrerel.util.gui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.ListSelectionModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Chooses a font by family, size, bold and italic, with a preview. FontSelectionListeners hear of
 * each change.
 */
public class JFontChooser extends JPanel
{
	private static final long serialVersionUID = 1L;
	private final JList<String> familyList;
	private final JSpinner sizeSpinner = new JSpinner(new SpinnerNumberModel(12, 1, 200, 1));
	private final JCheckBox boldBox = new JCheckBox("bold");
	private final JCheckBox italicBox = new JCheckBox("italic");
	private final JLabel preview = new JLabel("AaBbYyZz 0123", SwingConstants.CENTER);
	private Font font;
	/**
	 * True while setSelectedFont fills the controls; update returns at once while it is set.
	 */
	private boolean updating;

	public JFontChooser()
	{
		// The default is the font a fresh JLabel gets from the look and feel.
		this(new JLabel().getFont());
	}

	public JFontChooser(Font font)
	{
		super(new BorderLayout());
		familyList = new JList<String>(GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames());
		familyList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		familyList.setVisibleRowCount(8);
		familyList.addListSelectionListener(new ListSelectionListener()
		{
			public void valueChanged(ListSelectionEvent ev)
			{
				// Only the final event of a selection gesture builds a font.
				if (!ev.getValueIsAdjusting())
					update();
			}
		});
		sizeSpinner.addChangeListener(new ChangeListener()
		{
			public void stateChanged(ChangeEvent ev)
			{
				update();
			}
		});
		ActionListener al = new ActionListener()
		{
			public void actionPerformed(ActionEvent ev)
			{
				update();
			}
		};
		boldBox.addActionListener(al);
		italicBox.addActionListener(al);

		JPanel options = new JPanel();
		options.add(new JLabel("size:"));
		options.add(sizeSpinner);
		options.add(boldBox);
		options.add(italicBox);
		preview.setBorder(BorderFactory.createEtchedBorder());
		preview.setPreferredSize(new Dimension(250, 60));

		add(new JScrollPane(familyList), BorderLayout.CENTER);
		JPanel south = new JPanel(new BorderLayout());
		south.add(options, BorderLayout.NORTH);
		south.add(preview, BorderLayout.CENTER);
		add(south, BorderLayout.SOUTH);
		setSelectedFont(font);
	}

	public Font getSelectedFont()
	{
		return font;
	}

	/**
	 * Shows the given font in the chooser's fields; it becomes the selected font.
	 */
	public void setSelectedFont(Font font)
	{
		updating = true;
		try
		{
			// The font must not be null; if this throws, the finally block still clears updating.
			familyList.setSelectedValue(font.getFamily(), true);
			sizeSpinner.setValue(font.getSize());
			boldBox.setSelected(font.isBold());
			italicBox.setSelected(font.isItalic());
		}
		finally
		{
			updating = false;
		}
		// The given font itself is selected, not one rebuilt from the controls.
		select(font);
	}

	private void update()
	{
		if (updating)
			return;
		String family = familyList.getSelectedValue();
		// Font.BOLD is 1 and Font.ITALIC is 2, so both boxes ticked give style 3 and neither gives
		// plain 0.
		int style = (boldBox.isSelected() ? Font.BOLD : 0) | (italicBox.isSelected() ? Font.ITALIC : 0);
		// With no family selected, the current font's family is kept. The spinner's model was
		// built from int values, so its value is an Integer.
		select(new Font(family == null ? font.getFamily() : family, style, (Integer) sizeSpinner.getValue()));
	}

	private void select(Font f)
	{
		font = f;
		preview.setFont(f);
		FontSelectionEvent ev = new FontSelectionEvent(this, f);
		for (FontSelectionListener l : listenerList.getListeners(FontSelectionListener.class))
			l.fontSelectionChanged(ev);
	}

	public void addFontSelectionListener(FontSelectionListener l)
	{
		listenerList.add(FontSelectionListener.class, l);
	}
}
