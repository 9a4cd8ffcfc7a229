/*
 * Presents the colors of a CustomTheme as an editable table, with load, save and apply buttons
 * above it. The constructor makes the theme the current Metal theme and wraps it in a
 * CustomThemeTableModel. The table reads and edits the theme through that model, and all three
 * buttons act on model.getTheme(). Load replaces the theme's properties from a chosen file and
 * refreshes the table, save writes them to a chosen file, and apply reinstalls the theme and
 * repaints. Each button shows any exception in a dialog instead of letting it propagate.
 */
package com.lanrerel.util.gui;

import com.lanrerel.Todo;
import com.lanrerel.util.table.CustomThemeTableModel;
import com.lanrerel.util.table.TableUtils;
import com.jgoodies.looks.plastic.Plastic3DLookAndFeel;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.plaf.ColorUIResource;
import javax.swing.plaf.metal.MetalLookAndFeel;

/**
 * JCustomThemeEditor edits the colors of a CustomTheme in a table and allows
 * loading, saving and applying the theme.
 */
@Todo
public class JCustomThemeEditor extends JComponent
{
	private static final long serialVersionUID = 0L;
	JTable table;
	CustomThemeTableModel model;
	JFileChooser fc;

/* ------------------------------------------------------------------------------------------------------- */	
	
	public JCustomThemeEditor()
	{
		this(new CustomTheme());
	}
	
	public JCustomThemeEditor(CustomTheme theme)
	{
		// The theme is needed at once to set the Metal theme and to build the model, so null is
		// rejected before anything is created.
		if (theme == null) throw new NullPointerException("theme must not be null");
		// Created once and captured by the apply listener, so every apply installs this same
		// look-and-feel instance with whatever theme is current then.
		MetalLookAndFeel lf = new Plastic3DLookAndFeel();
		MetalLookAndFeel.setCurrentTheme(theme);
		model = new CustomThemeTableModel(theme);
		table = new JTable(model);
		setName(theme.getName());
		fc = new JFileChooser();
		fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
		fc.setMultiSelectionEnabled(false);
		
		setLayout(new BorderLayout());
		// In a BorderLayout, adding without a constraint puts the scroll pane in the center, so
		// the table gets all the space the north button panel leaves.
		add(new JScrollPane(table));
		table.setDefaultRenderer(ColorUIResource.class, TableUtils.getColorRenderer());
		// Registered for Object, so this color editor is used for any column class that has no
		// more specific editor.
		table.setDefaultEditor(Object.class, TableUtils.getColorEditor());
		JPanel panel = new JPanel();
		add(panel,BorderLayout.NORTH);
		JButton button = new JButton("load");
		button.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ev)
			{
				try
				{
					int result = fc.showOpenDialog(JCustomThemeEditor.this);
					if (result != JFileChooser.APPROVE_OPTION) return;
					Properties p = new Properties();
					try (FileInputStream in = new FileInputStream(fc.getSelectedFile()))
					{
						p.load(in);
					}
					model.getTheme().setProperties(p);
					// The properties were set on the theme object directly and the model sees no
					// change, so the table must be told to reread every cell.
					model.fireTableDataChanged();
				}
				catch (Exception ex)
				{
					Menus.showExceptionDialog(JCustomThemeEditor.this, ex);
				}
			}
		});
		panel.add(button);
		
		button = new JButton("save");
		button.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ev)
			{
				try
				{
					int result = fc.showSaveDialog(JCustomThemeEditor.this);
					if (result != JFileChooser.APPROVE_OPTION) return;
					Properties p = model.getTheme().getProperties();
					try (FileOutputStream out = new FileOutputStream(fc.getSelectedFile()))
					{
						p.store(out, "com.lanrerel.util.gui.CustomTheme properties");
					}
				}
				catch (Exception ex)
				{
					Menus.showExceptionDialog(JCustomThemeEditor.this, ex);
				}
			}
		});
		panel.add(button);
		
		button = new JButton("apply");
		button.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ev)
			{
				try
				{
					MetalLookAndFeel.setCurrentTheme(model.getTheme());
					UIManager.setLookAndFeel(lf);
					SwingUtilities.updateComponentTreeUI(SwingUtilities.getRoot(JCustomThemeEditor.this));
					// The chooser is never added to the editor, so it needs its own update for
					// later dialogs to use the new look.
					SwingUtilities.updateComponentTreeUI(fc);
				}
				catch (Exception ex)
				{
					Menus.showExceptionDialog(JCustomThemeEditor.this, ex);
				}
			}
		});
		panel.add(button);
	}
	
/* ------------------------------------------------------------------------------------------------------- */	
	
	public void setTheme(CustomTheme theme)
	{
		// Only the table model receives the new theme; it becomes the Metal theme when apply is
		// pressed.
		model.setTheme(theme);
	}
	
	public CustomTheme getTheme()
	{
		return model.getTheme();
	}
		
/* ------------------------------------------------------------------------------------------------------- */

	public static void main(String[] args) throws Exception
	{
		JMainFrame frame = new JMainFrame(new JCustomThemeEditor());
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.setVisible(true);
	}
}
