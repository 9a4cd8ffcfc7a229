package com.lanrerel.util.gui;

import com.lanrerel.Version;
import com.lanrerel.util.ValueRetriever;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.Spring;
import javax.swing.SpringLayout;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.plaf.metal.MetalLookAndFeel;
import javax.swing.plaf.metal.MetalTheme;
import javax.swing.text.DefaultEditorKit;
import javax.swing.text.JTextComponent;
import javax.swing.undo.UndoManager;

/**
 * Static helpers for menus, dialogs and layouts shared by the framework's windows, and the
 * framework's language bundle.
 */
public class Menus
{
	/** Base name of the language bundle (the class Language beside this one). */
	public static final String LANGUAGE_BUNDLE = "com.lanrerel.util.gui.Language";

	private Menus()
	{
	}

	/**
	 * The language bundle for the default locale.
	 */
	public static ResourceBundle language()
	{
		return getLanguage(Locale.getDefault());
	}

	/**
	 * The language bundle for the given locale; null means the default locale.
	 */
	public static ResourceBundle getLanguage(Locale l)
	{
		return ResourceBundle.getBundle(LANGUAGE_BUNDLE, l == null ? Locale.getDefault() : l);
	}

	/*
	 * Dialogs
	 */

	public static void showExceptionDialog(Throwable ex)
	{
		showExceptionDialog(null, ex);
	}

	/**
	 * Shows the exception's message as an error, with its stack trace below.
	 */
	public static void showExceptionDialog(Component parent, Throwable ex)
	{
		StringWriter trace = new StringWriter();
		ex.printStackTrace(new PrintWriter(trace));
		JTextArea ta = new JTextArea(trace.toString(), 10, 50);
		ta.setEditable(false);
		ta.setCaretPosition(0);
		String msg = ex.getLocalizedMessage() == null ? ex.getClass().getName() : ex.getLocalizedMessage();
		JOptionPane.showMessageDialog(parent, new Object[] { msg, new JScrollPane(ta) },
			ex.getClass().getSimpleName(), JOptionPane.ERROR_MESSAGE);
	}

	/**
	 * Shows the exception's message as a warning, without a stack trace.
	 */
	public static void showWarning(Component parent, Throwable ex)
	{
		String msg = ex.getLocalizedMessage() == null ? ex.toString() : ex.getLocalizedMessage();
		JOptionPane.showMessageDialog(parent, msg, language().getString("warning"), JOptionPane.WARNING_MESSAGE);
	}

	/**
	 * Shows the content in a dialog with the buttons of the option type.
	 * 
	 * @return the JOptionPane option chosen, or JOptionPane.CLOSED_OPTION when the window was closed
	 */
	public static int showConfirmDialog(Component parent, String title, Object content, boolean resizable, int optionType)
	{
		JOptionPane pane = new JOptionPane(content, JOptionPane.PLAIN_MESSAGE, optionType);
		JDialog dialog = pane.createDialog(parent, title);
		dialog.setResizable(resizable);
		dialog.setVisible(true);
		dialog.dispose();
		Object value = pane.getValue();
		return value instanceof Integer ? (Integer) value : JOptionPane.CLOSED_OPTION;
	}

	/**
	 * A dialog owned by the window of the parent (or by none).
	 */
	public static JDialog createDialog(Component parent, String title, boolean modal)
	{
		Window w = parent == null ? null
			: parent instanceof Window ? (Window) parent : SwingUtilities.getWindowAncestor(parent);
		if (w instanceof Frame)
			return new JDialog((Frame) w, title, modal);
		if (w instanceof Dialog)
			return new JDialog((Dialog) w, title, modal);
		return new JDialog((Frame) null, title, modal);
	}

	/**
	 * A component showing the object: components themselves, icons and images as pictures,
	 * anything else as its text.
	 */
	public static JComponent getComponentFor(Object obj)
	{
		if (obj instanceof JComponent)
			return (JComponent) obj;
		if (obj instanceof Icon)
			return new JLabel((Icon) obj);
		if (obj instanceof Image)
			return new JLabel(new ImageIcon((Image) obj));
		return new JLabel(String.valueOf(obj));
	}

	/*
	 * Windows
	 */

	/**
	 * Makes the component visible to the user: selects the tabs and internal frames holding it,
	 * raises its window and gives it the focus.
	 */
	public static void bringToFront(Component c)
	{
		Component child = c;
		for (Container p = c.getParent(); p != null; child = p, p = p.getParent())
		{
			if (p instanceof JTabbedPane)
				((JTabbedPane) p).setSelectedComponent(child);
			else if (p instanceof JInternalFrame)
				((JInternalFrame) p).toFront();
			else if (p instanceof Window)
				((Window) p).toFront();
		}
		c.requestFocusInWindow();
	}

	/**
	 * Centers the window on the screen.
	 */
	public static void center(Window w)
	{
		w.setLocationRelativeTo(null);
	}

	/**
	 * Scales the component's preferred size by the given factors.
	 */
	public static <T extends JComponent> T resizePreferred(T c, double widthFactor, double heightFactor)
	{
		Dimension d = c.getPreferredSize();
		c.setPreferredSize(new Dimension((int) (d.width * widthFactor), (int) (d.height * heightFactor)));
		return c;
	}

	/**
	 * Switches caps lock on or off.
	 * 
	 * @throws UnsupportedOperationException where the platform does not allow it
	 */
	public static void setCapsLock(boolean on) throws UnsupportedOperationException
	{
		Toolkit.getDefaultToolkit().setLockingKeyState(KeyEvent.VK_CAPS_LOCK, on);
	}

	/*
	 * Menus
	 */

	/**
	 * Gives the text component a context menu to cut, copy, paste and select all.
	 */
	public static void enableCopyPasteMenu(final JTextComponent c)
	{
		final JPopupMenu menu = new JPopupMenu();
		menu.add(new DefaultEditorKit.CutAction()).setText("Cut");
		menu.add(new DefaultEditorKit.CopyAction()).setText("Copy");
		menu.add(new DefaultEditorKit.PasteAction()).setText("Paste");
		menu.addSeparator();
		JMenuItem item = new JMenuItem("Select all");
		item.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ev)
			{
				c.requestFocusInWindow();
				c.selectAll();
			}
		});
		menu.add(item);
		enableMouseContextMenu(c, new ValueRetriever<JPopupMenu>()
		{
			public JPopupMenu getRelevantValue()
			{
				// cut and paste only where the text can be edited
				menu.getComponent(0).setEnabled(c.isEditable() && c.isEnabled());
				menu.getComponent(2).setEnabled(c.isEditable() && c.isEnabled());
				return menu;
			}
		});
	}

	/**
	 * Shows the menu the retriever gives (none when it gives null) on the platform's popup trigger.
	 */
	public static void enableMouseContextMenu(final JComponent c, final ValueRetriever<JPopupMenu> retriever)
	{
		c.addMouseListener(new MouseAdapter()
		{
			@Override
			public void mousePressed(MouseEvent ev)
			{
				popup(ev);
			}

			@Override
			public void mouseReleased(MouseEvent ev)
			{
				popup(ev);
			}

			private void popup(MouseEvent ev)
			{
				if (!ev.isPopupTrigger())
					return;
				try
				{
					JPopupMenu menu = retriever.getRelevantValue();
					if (menu != null)
						menu.show(c, ev.getX(), ev.getY());
				}
				catch (IOException ex)
				{
					showExceptionDialog(c, ex);
				}
			}
		});
	}

	/**
	 * Undo with Ctrl-Z and redo with Ctrl-Y in the text component.
	 */
	public static void enableUndo(JTextComponent c)
	{
		final UndoManager undo = new UndoManager();
		c.getDocument().addUndoableEditListener(undo);
		c.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_Z, KeyEvent.CTRL_DOWN_MASK), "undo");
		c.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_Y, KeyEvent.CTRL_DOWN_MASK), "redo");
		c.getActionMap().put("undo", new AbstractAction("undo")
		{
			private static final long serialVersionUID = 1L;

			public void actionPerformed(ActionEvent ev)
			{
				if (undo.canUndo())
					undo.undo();
			}
		});
		c.getActionMap().put("redo", new AbstractAction("redo")
		{
			private static final long serialVersionUID = 1L;

			public void actionPerformed(ActionEvent ev)
			{
				if (undo.canRedo())
					undo.redo();
			}
		});
	}

	/**
	 * A menu of the installed looks and feels and of the Metal themes; a choice is applied to the
	 * window of the given component.
	 */
	public static JMenu createLookAndFeelMenu(final Component c)
	{
		JMenu menu = new JMenu("Look & Feel");
		ButtonGroup group = new ButtonGroup();
		String current = UIManager.getLookAndFeel() == null ? null : UIManager.getLookAndFeel().getClass().getName();
		for (final UIManager.LookAndFeelInfo info : UIManager.getInstalledLookAndFeels())
		{
			JRadioButtonMenuItem item = new JRadioButtonMenuItem(info.getName(), info.getClassName().equals(current));
			item.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent ev)
				{
					applyLookAndFeel(c, info.getClassName(), null);
				}
			});
			group.add(item);
			menu.add(item);
		}
		menu.addSeparator();
		for (final MetalTheme theme : CustomTheme.getThemes())
		{
			JMenuItem item = new JMenuItem("Metal: " + theme.getName());
			item.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent ev)
				{
					applyLookAndFeel(c, MetalLookAndFeel.class.getName(), theme);
				}
			});
			menu.add(item);
		}
		return menu;
	}

	private static void applyLookAndFeel(Component c, String className, MetalTheme theme)
	{
		try
		{
			if (theme != null)
				MetalLookAndFeel.setCurrentTheme(theme);
			UIManager.setLookAndFeel(className);
			for (Window w : Window.getWindows())
				SwingUtilities.updateComponentTreeUI(w);
		}
		catch (Exception ex)
		{
			showExceptionDialog(c, ex);
		}
	}

	/**
	 * A menu item showing the application's name and version.
	 */
	public static JMenuItem createAboutDialogMenuItem(final Component parent)
	{
		JMenuItem item = new JMenuItem("About");
		item.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ev)
			{
				JOptionPane.showMessageDialog(parent,
					Version.getApplicationName() + " " + Version.getReleaseVersion() + "\nJava " + System.getProperty("java.version"),
					"About", JOptionPane.INFORMATION_MESSAGE);
			}
		});
		return item;
	}

	/*
	 * Layout
	 */

	/**
	 * Lays the first rows*cols children of a SpringLayout container out as a grid whose columns are
	 * as wide as their widest cell and whose rows are as high as their highest cell. A count of 0
	 * is worked out from the other and the number of children (0 rows: as many as needed); a last
	 * row left short keeps its cells only.
	 * 
	 * @param initialX x of the first column
	 * @param initialY y of the first row
	 * @param xPad gap between columns
	 * @param yPad gap between rows
	 */
	public static void makeCompactSpringGrid(Container parent, int rows, int cols, int initialX, int initialY, int xPad, int yPad)
	{
		SpringLayout layout = (SpringLayout) parent.getLayout();
		int n = parent.getComponentCount();
		if (rows <= 0)
			rows = cols <= 0 ? 0 : (n + cols - 1) / cols;
		else if (cols <= 0)
			cols = (n + rows - 1) / rows;

		Spring x = Spring.constant(initialX);
		for (int c = 0; c < cols; c++)
		{
			Spring width = Spring.constant(0);
			for (int r = 0; r < rows && r * cols + c < n; r++)
				width = Spring.max(width, layout.getConstraints(parent.getComponent(r * cols + c)).getWidth());
			for (int r = 0; r < rows && r * cols + c < n; r++)
			{
				SpringLayout.Constraints cons = layout.getConstraints(parent.getComponent(r * cols + c));
				cons.setX(x);
				cons.setWidth(width);
			}
			x = Spring.sum(x, Spring.sum(width, Spring.constant(xPad)));
		}

		Spring y = Spring.constant(initialY);
		for (int r = 0; r < rows; r++)
		{
			Spring height = Spring.constant(0);
			for (int c = 0; c < cols && r * cols + c < n; c++)
				height = Spring.max(height, layout.getConstraints(parent.getComponent(r * cols + c)).getHeight());
			for (int c = 0; c < cols && r * cols + c < n; c++)
			{
				SpringLayout.Constraints cons = layout.getConstraints(parent.getComponent(r * cols + c));
				cons.setY(y);
				cons.setHeight(height);
			}
			y = Spring.sum(y, Spring.sum(height, Spring.constant(yPad)));
		}

		// the container ends after the last column and row
		SpringLayout.Constraints pCons = layout.getConstraints(parent);
		pCons.setConstraint(SpringLayout.SOUTH, y);
		pCons.setConstraint(SpringLayout.EAST, x);
	}
}
