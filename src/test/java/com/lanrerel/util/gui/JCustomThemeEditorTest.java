/*
 * Drives two JCustomThemeEditor panels in one frame. The first sets a colour in its table and
 * saves its theme to a properties file through the file chooser. The second loads that file, must
 * report the colour as its primary 1 and send exactly one table change. After apply it must be
 * Metal's current theme.
 */
package com.lanrerel.util.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.awt.Color;
import java.io.File;

import javax.swing.UIManager;
import javax.swing.plaf.metal.MetalLookAndFeel;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A colour of a theme is edited, saved, loaded into another editor and applied.
 */
public class JCustomThemeEditorTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void editsSavesLoadsAndApplies() throws Exception
	{
		Swing.assumeDisplay();
		File file = new File(tmp.getRoot(), "theme.properties");
		JCustomThemeEditor editor = Swing.onEdt(() -> new JCustomThemeEditor(new CustomTheme("mine")));
		JMainFrame frame = Swing.onEdt(() -> {
			JMainFrame f = new JMainFrame(editor);
			f.setVisible(true);
			return f;
		});
		try
		{
			Swing.onEdt(() -> {
				// Row 0, column 1 is the cell whose colour comes back as getPrimary1 after the
				// save and load.
				editor.table.getModel().setValueAt(new Color(10, 20, 30), 0, 1);
				return null;
			});
			Swing.click(editor, "save");
			// The click opens a modal chooser later on the event thread; chooseFile waits for it,
			// approves the file and waits until it closes.
			Swing.chooseFile(file);

			JCustomThemeEditor other = Swing.onEdt(() -> new JCustomThemeEditor(new CustomTheme("other")));
			frame.getContentPane().add(other, java.awt.BorderLayout.SOUTH);
			java.util.concurrent.atomic.AtomicInteger shown = new java.util.concurrent.atomic.AtomicInteger();
			// Counts every change event the second editor's table sends during the load.
			other.table.getModel().addTableModelListener(e -> shown.incrementAndGet());
			Swing.click(other, "load");
			Swing.chooseFile(file);
			assertEquals(new Color(10, 20, 30), Swing.onEdt(() -> other.getTheme().getPrimary1()));
			// the table redraws the loaded colours
			assertEquals(1, shown.get());

			Swing.click(other, "apply");
			// An empty task on the event thread waits until the queued apply click has run.
			Swing.onEdt(() -> null);
			assertSame(other.getTheme(), MetalLookAndFeel.getCurrentTheme());
			assertEquals(new Color(10, 20, 30), MetalLookAndFeel.getPrimaryControlDarkShadow());
		}
		finally
		{
			Swing.onEdt(() -> {
				frame.dispose();
				// Applying changed the look and feel for the whole JVM, so a plain Metal look is
				// set again for later tests.
				UIManager.setLookAndFeel(new MetalLookAndFeel());
				return null;
			});
		}
	}
}
