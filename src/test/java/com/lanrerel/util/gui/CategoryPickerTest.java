package com.lanrerel.util.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.JTree;

import com.lanrerel.db.Category;

import org.junit.Test;

/**
 * J18: a category is chosen in the category field's tree dialog (categories in memory; stores over
 * a database are left to the database jobs).
 */
public class CategoryPickerTest
{
	@Test
	public void choosesACategoryInTheTree() throws Exception
	{
		Swing.assumeDisplay();
		List<Category<Object>> none = Collections.emptyList();
		Category.Adapter<Object> top = new Category.Adapter<Object>("tools", null, none);
		Category.Adapter<Object> saws = new Category.Adapter<Object>("saws", top, none);
		Category.Adapter<Object> drills = new Category.Adapter<Object>("drills", top, none);
		List<Category<Object>> children = new ArrayList<Category<Object>>();
		children.add(saws);
		children.add(drills);
		top.setChildren(children);

		java.util.Collection<Category<?>> tops = new ArrayList<Category<?>>();
		tops.add(top);
		JCategoryField field = Swing.onEdt(() -> new JCategoryField(tops, null));
		JMainFrame frame = Swing.onEdt(() -> {
			JMainFrame f = new JMainFrame(field);
			f.setVisible(true);
			return f;
		});
		try
		{
			javax.swing.SwingUtilities.invokeLater(() -> field.getChangeButton().doClick());
			javax.swing.JDialog d = Swing.awaitDialog(JTree.class);
			JSearchTree st = Swing.find(d, JSearchTree.class, null);
			Swing.onEdt(() -> {
				st.getSearchField().setText("dri");
				st.search("dri");
				return null;
			});
			Swing.click(d, "OK");
			Swing.awaitClosed(d);
			assertSame(drills, Swing.onEdt(() -> field.getRelevantValue()));
			assertEquals("drills", Swing.onEdt(() -> field.getTextField().getText()));
		}
		finally
		{
			Swing.onEdt(() -> {
				frame.dispose();
				return null;
			});
		}
	}
}
