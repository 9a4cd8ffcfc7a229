package com.lanrerel.util.gui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JPanel;

/**
 * The main window of a program: optionally a default menu bar (look and feel, about) and a status
 * bar along the bottom. Closing it disposes it.
 */
public class JMainFrame extends JFrame
{
	private static final long serialVersionUID = 1L;

	/** The status bar (null without one); it holds the statusLabel. */
	protected JPanel statusBar;
	protected JLabel statusLabel;

	/**
	 * A frame with the default menu bar showing the component, titled by the component's name and
	 * packed.
	 */
	public JMainFrame(Component comp)
	{
		this(comp, true, false);
	}

	public JMainFrame(Component comp, boolean defaultMenuBar, boolean statusBar)
	{
		this(comp.getName(), defaultMenuBar, statusBar);
		getContentPane().add(comp, BorderLayout.CENTER);
		pack();
	}

	/**
	 * @param defaultMenuBar whether to set the default menu bar
	 * @param statusBar whether to show a status bar (setStatusText)
	 */
	public JMainFrame(String title, boolean defaultMenuBar, boolean statusBar)
	{
		super(title);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		getContentPane().setLayout(new BorderLayout());
		if (defaultMenuBar)
		{
			JMenuBar menuBar = new JMenuBar();
			JMenu menu = new JMenu("Window");
			menu.add(Menus.createLookAndFeelMenu(this));
			menuBar.add(menu);
			menu = new JMenu("Help");
			menu.add(Menus.createAboutDialogMenuItem(this));
			menuBar.add(menu);
			setJMenuBar(menuBar);
		}
		if (statusBar)
		{
			// a grid row: the label fills the bar whatever text it gets later, and any component
			// added beside it takes an equal share
			this.statusBar = new JPanel(new GridLayout(1, 0, 4, 0));
			this.statusBar.setBorder(BorderFactory.createEmptyBorder(1, 2, 1, 2));
			statusLabel = new JLabel(" ");
			this.statusBar.add(statusLabel);
			getContentPane().add(this.statusBar, BorderLayout.SOUTH);
		}
	}

	/**
	 * Shows the text in the status bar; without a status bar, in the title.
	 */
	public void setStatusText(String text)
	{
		if (statusLabel != null)
			statusLabel.setText(text);
		else
			setTitle(text);
	}

	public String getStatusText()
	{
		return statusLabel == null ? null : statusLabel.getText();
	}
}
