package com.lanrerel.util.gui;

import static org.junit.Assert.assertEquals;

import java.awt.Font;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * J17: searching a tree step by step, picking a file and a font, and a length-limited field.
 */
public class ChoosersTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void searchTreeStepsThroughMatchesAndWraps()
	{
		DefaultMutableTreeNode root = new DefaultMutableTreeNode("root");
		DefaultMutableTreeNode fruit = new DefaultMutableTreeNode("fruit");
		fruit.add(new DefaultMutableTreeNode("apple"));
		fruit.add(new DefaultMutableTreeNode("pineapple"));
		root.add(fruit);
		root.add(new DefaultMutableTreeNode("apple tree"));
		JTree tree = new JTree(root);
		JSearchTree st = new JSearchTree(tree, true);

		List<String> found = new ArrayList<String>();
		for (int i = 0; i < 4; i++)
		{
			st.search("apple");
			found.add(st.getRelevantValue().toString());
		}
		assertEquals(List.of("apple", "pineapple", "apple tree", "apple"), found);
		// the status bar names the selected node's path
		JTextField status = (JTextField) ((java.awt.Container) st.getComponent(st.getComponentCount() - 1)).getComponent(1);
		assertEquals("root→fruit→apple", status.getText());

		st.setSelectedNode("x");
		st.setSelectedNode(fruit);
		assertEquals(fruit, st.getRelevantValue());
	}

	@Test
	public void picksFileAndFontAndLimitsText() throws Exception
	{
		Swing.assumeDisplay();
		File file = tmp.newFile("notes.txt");
		JFileField ff = Swing.onEdt(() -> new JFileField());
		javax.swing.JFrame frame = Swing.onEdt(() -> {
			JMainFrame f = new JMainFrame(ff);
			f.setVisible(true);
			return f;
		});
		try
		{
			Swing.click(ff, "...");
			Swing.chooseFile(file);
			assertEquals(file.getAbsoluteFile(), Swing.onEdt(() -> ff.getRelevantValue()));
			Swing.onEdt(() -> {
				ff.setEditable(false);
				return null;
			});
			assertEquals(false, Swing.find(ff, JButton.class, "...").isEnabled());
		}
		finally
		{
			Swing.onEdt(() -> {
				frame.dispose();
				return null;
			});
		}

		List<Font> chosen = new ArrayList<Font>();
		JFontChooser fc = new JFontChooser(new Font(Font.SERIF, Font.PLAIN, 12));
		fc.addFontSelectionListener(ev -> chosen.add(ev.getFont()));
		Swing.find(fc, javax.swing.JCheckBox.class, "bold").doClick();
		assertEquals(Font.BOLD, fc.getSelectedFont().getStyle());
		assertEquals(Font.SERIF, fc.getSelectedFont().getFamily());
		assertEquals(fc.getSelectedFont(), chosen.get(chosen.size() - 1));

		JTextField tf = new JTextField();
		FormHelper.limitSize(tf, 5);
		tf.setText("abc");
		tf.setCaretPosition(3);
		tf.replaceSelection("defgh");
		assertEquals("abcde", tf.getText());
	}
}
