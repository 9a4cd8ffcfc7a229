/*
 * Covers the picking components. These include stepping through tree search hits with wrap-around,
 * choosing a file and a font, limiting text length, preselection in list and table selectors,
 * multiple-selection combos, month date ranges, clearing a time chooser, and a number prompt that
 * reappears after a rejected value. Tests that open windows are skipped without a display.
 * Blocking dialogs are started on a separate thread or through invokeLater, and the test thread
 * waits for them through the Swing helpers and then clicks their buttons.
 */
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
 * Searching a tree step by step, picking a file and a font, and a length-limited field.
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
		// Four searches for apple visit the three matching nodes in depth-first order and then
		// wrap back to the first.
		for (int i = 0; i < 4; i++)
		{
			st.search("apple");
			found.add(st.getRelevantValue().toString());
		}
		assertEquals(List.of("apple", "pineapple", "apple tree", "apple"), found);
		// the status bar names the selected node's path
		JTextField status = (JTextField) ((java.awt.Container) st.getComponent(st.getComponentCount() - 1)).getComponent(1);
		assertEquals("root→fruit→apple", status.getText());

		// A value that is not in the tree must not break later selection: fruit is still selected
		// afterwards.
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
			// The ... button opens the file chooser, in which the temporary file is then picked.
			Swing.click(ff, "...");
			Swing.chooseFile(file);
			// The field reports the chosen file as an absolute path.
			assertEquals(file.getAbsoluteFile(), Swing.onEdt(() -> ff.getRelevantValue()));
			Swing.onEdt(() -> {
				ff.setEditable(false);
				return null;
			});
			// Making the field read-only disables its chooser button.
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
		// Ticking bold keeps the serif family and notifies the listeners; the last event carries
		// the selected font.
		Swing.find(fc, javax.swing.JCheckBox.class, "bold").doClick();
		assertEquals(Font.BOLD, fc.getSelectedFont().getStyle());
		assertEquals(Font.SERIF, fc.getSelectedFont().getFamily());
		assertEquals(fc.getSelectedFont(), chosen.get(chosen.size() - 1));

		JTextField tf = new JTextField();
		// Limited to 5 characters, inserting defgh after abc keeps only de, giving abcde.
		FormHelper.limitSize(tf, 5);
		tf.setText("abc");
		tf.setCaretPosition(3);
		tf.replaceSelection("defgh");
		assertEquals("abcde", tf.getText());
	}

	@Test
	public void selectDialogWithARendererPreselectsTheCurrentItem() throws Exception
	{
		Swing.assumeDisplay();
		Object[] fruit = {"cherry", "apple", "banana"};
		java.util.concurrent.atomic.AtomicReference<Object> picked = new java.util.concurrent.atomic.AtomicReference<Object>();
		// The select dialog blocks until it is closed, so it runs on its own thread while the test
		// waits for the window titled fruit.
		Thread t = new Thread(() -> picked.set(JSearchList.showSelectDialog(null, "fruit", false, false, fruit, "banana",
			new javax.swing.DefaultListCellRenderer())));
		t.start();
		javax.swing.JDialog d = Swing.awaitDialog("fruit");
		// With a renderer given, the current item banana is preselected, and OK returns it.
		assertEquals("banana", Swing.onEdt(() -> Swing.find(d, JSearchList.class, null).getSelectedItem()));
		Swing.click(d, "OK");
		// Waits up to 5 s for the dialog thread to hand back its choice.
		t.join(5000);
		assertEquals("banana", picked.get());
	}

	@Test
	public void timeChooserShowsATimeGivenAfterClearing() throws Exception
	{
		JTimeChooser tc = new JTimeChooser("HH:mm");
		// Month 0 is January in GregorianCalendar, so this is 15 January at 10:30.
		java.util.Date d = new java.util.GregorianCalendar(2024, 0, 15, 10, 30).getTime();
		tc.setTime(d);
		// Setting, clearing and setting again must show the time, rather than stay blank after the
		// null.
		tc.setTime(null);
		tc.setTime(d);
		assertEquals("10:30", tc.getTextField().getText());
		tc.setTime(null);
		tc.getTextField().setText("11:45"); // typed and committed
		// commitEdit pushes the typed text into the value, which getTime then returns.
		tc.getTextField().commitEdit();
		assertEquals("11:45", tc.getTextField().getText());
		assertEquals("11:45", new java.text.SimpleDateFormat("HH:mm").format(tc.getTime()));
		// cleared while it has the focus, then left: the field stays as empty as the value
		Swing.assumeDisplay();
		tc.setTime(d);
		JButton other = new JButton("other");
		javax.swing.JFrame frame = Swing.onEdt(() -> {
			javax.swing.JFrame f = new javax.swing.JFrame();
			f.setLayout(new java.awt.FlowLayout());
			f.add(tc);
			f.add(other);
			f.pack();
			f.setVisible(true);
			return f;
		});
		try
		{
			// Focus arrives asynchronously, so the helper retries until the field owns it.
			focus(tc.getTextField());
			Swing.onEdt(() -> { tc.setTime(null); return null; });
			focus(other);
			assertEquals("", Swing.onEdt(() -> tc.getTextField().getText()));
			assertEquals(null, tc.getTime());
		}
		finally
		{
			frame.dispose();
		}
	}

	/**
	 * Requests focus up to 50 times, 100 ms apart (about 5 s), and stops once c owns the focus. It
	 * returns quietly if focus never arrives.
	 */
	private static void focus(java.awt.Component c) throws Exception
	{
		for (int i = 0; i < 50 && !Swing.onEdt(() -> c.isFocusOwner()); i++)
		{
			Swing.onEdt(() -> c.requestFocusInWindow());
			Thread.sleep(100);
		}
	}

	@Test
	public void searchesAndSelectsSeveralAndEntersARange() throws Exception
	{
		Swing.assumeDisplay();
		// a table filtered to apple, pineapple still selects pineapple (model row 3, view row 1)
		List<String> fruit = List.of("apple", "banana", "cherry", "pineapple");
		JSearchTable<String> st = new JSearchTable<String>(new com.lanrerel.util.table.MethodTableModel<String>(String.class, fruit, "toString"));
		st.getFilteredTableComponent().getFilterField().getJTextField().setText("apple");
		// postActionEvent applies the filter as pressing Enter would, leaving apple and pineapple.
		st.getFilteredTableComponent().getFilterField().getJTextField().postActionEvent();
		// Selection goes by item, so pineapple is found even though its view row differs from its
		// model row.
		st.setSelectedItems(List.of("pineapple"));
		assertEquals(List.of("pineapple"), st.getSelectedItems());
		st.setSelectedItem("apple"); // as showSelectDialog preselects the current item
		assertEquals("apple", st.getRelevantValue());

		// Enter filters the list and keeps what is still shown selected
		JSearchList sl = new JSearchList(fruit.toArray());
		sl.setSelectedItems("banana", "cherry");
		sl.getSearchField().setText("an");
		sl.getSearchField().postActionEvent();
		// After filtering by an, banana stays selected, while cherry, no longer shown, drops out.
		assertEquals(List.of("banana"), sl.getRelevantList());

		// The constructor takes the items first and then the ones to preselect.
		JMultipleSelectionComboBox combo = new JMultipleSelectionComboBox(new Object[] {"a", "b", "c"}, "a", "c");
		assertEquals(List.of("a", "c"), List.of(combo.getSelectedObjects()));
		// After the select-all option is added, all three items are selected in the same chain.
		combo.insertAllSelectOption().setSelectedObjects("a", "b", "c");
		assertEquals(List.of("a", "b", "c"), List.of(combo.getSelectedObjects()));
		// Replacing the model with a superset keeps a, b and c selected and leaves the new d
		// unselected.
		combo.setModelData("a", "b", "c", "d"); // new items keep the selection
		assertEquals(List.of("a", "b", "c"), List.of(combo.getSelectedObjects()));

		java.util.Date begin = new java.util.GregorianCalendar(2024, 0, 15, 10, 0).getTime();
		// A month from 15 January at 10:00 ends at 14 February at 23:59:59. Comparing whole
		// seconds ignores the milliseconds.
		JDateRangeChooser range = new JDateRangeChooser(begin, JDateRangeChooser.Interval.MONTH);
		assertEquals(new java.util.GregorianCalendar(2024, 1, 14, 23, 59, 59).getTime().getTime() / 1000,
			range.getRange().getUpperEnd().getTime() / 1000);

		// a number the filter rejects is offered again; the next one is returned
		java.util.concurrent.atomic.AtomicReference<Number> n = new java.util.concurrent.atomic.AtomicReference<Number>();
		// The filter accepts only values above 10; the prompt starts from a suggested 5.
		Thread t = new Thread(() -> n.set(FormHelper.enterNumber(null, "count", "count", null, x -> x.intValue() > 10, 5)));
		t.start();
		// 7 fails the filter, so after its dialog closes a notice is answered with OK, and the
		// prompt appears again for 1,234.
		for (String typed : new String[] {"7", "1,234"})
		{
			javax.swing.JDialog d = Swing.awaitDialog("count");
			Swing.onEdt(() -> {
				Swing.find(d, JTextField.class, null).setText(typed);
				return null;
			});
			Swing.click(d, "OK");
			Swing.awaitClosed(d);
			if (typed.equals("7"))
				Swing.answer(javax.swing.JOptionPane.OK_OPTION);
		}
		t.join(5000);
		// 1,234 is parsed with its grouping comma and returned as the Long 1234.
		assertEquals(1234L, n.get());
	}
}
