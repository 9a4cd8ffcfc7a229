/*
 * Stores a small category tree and two tagged persons in a test database. It then drives the
 * category field's tree dialog and the tag editor dialog through the GUI, and checks that a second
 * database handle reads back the chosen category and the edited tags. The open helper registers
 * the same category store on each handle, so the writing and the reading GDB map the kinds table
 * the same way. The first handle is closed before the second is opened.
 */
package com.lanrerel.util.gui;

import static org.junit.Assert.assertEquals;

import java.awt.BorderLayout;
import java.sql.Connection;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JTree;

import com.lanrerel.db.Category;
import com.lanrerel.db.DBClassStore;
import com.lanrerel.db.MutableCategory;
import com.lanrerel.genealogy.GPerson;
import com.lanrerel.genealogy.GTag;
import com.lanrerel.genealogy.db.GDB;
import com.lanrerel.genealogy.db.GDBTestDatabase;
import com.lanrerel.sql.CategoryStore;
import com.lanrerel.sql.JDBCRowStore;
import com.lanrerel.sql.TestDB;

import org.junit.Test;

/**
 * Over MariaDB, a person's category is chosen in the category field's tree dialog and its
 * tags are changed in the tag editor; both are stored and read back by a second program.
 */
public class CategoryPickerTest
{
	/** A category row (id, name, parent) as CategoryStore's default mapper builds it. */
	public static class Kind extends MutableCategory.Entry
	{
		private static final long serialVersionUID = 1L;

		/**
		 * Passes id, name and parent straight to the category entry, so the parent links build the
		 * tree: tools above saws and drills.
		 */
		public Kind(Object id, String name, Kind parent)
		{
			super(id, name, parent);
		}
	}

	@Test
	public void picksCategoryAndTagsFromTheDatabase() throws Exception
	{
		Swing.assumeDisplay();
		GDBTestDatabase.create();
		try (Connection con = GDBTestDatabase.connect())
		{
			// The kinds table is created before any store is opened, with columns matching the
			// mapper set up in open.
			TestDB.exec(con, "create table kinds (id int primary key, name varchar(40), parent int)");
		}
		GDB db = open();
		DBClassStore<Kind> kinds = db.getStore(Kind.class);
		Kind tools = new Kind(1, "tools", null);
		kinds.insert(tools);
		kinds.insert(new Kind(2, "saws", tools));
		kinds.insert(new Kind(3, "drills", tools));
		DBClassStore<GPerson> persons = db.getStore(GPerson.class);
		// Each person gets an ID from the database's ID factory before it is inserted.
		GPerson paul = new GPerson(db.getIDFactory().generateNewID(GPerson.class));
		paul.setContactName("Paul");
		paul.add(new GTag("friends"));
		persons.insert(paul);
		GPerson anna = new GPerson(db.getIDFactory().generateNewID(GPerson.class));
		anna.setContactName("Anna");
		anna.add(new GTag("family"));
		persons.insert(anna);

		JCategoryField cfield = Swing.onEdt(() -> new JCategoryField(kinds));
		// The tag field edits anna, who starts out with the tag family.
		JTagsField<GTag> tfield = Swing.onEdt(() -> new JTagsField<GTag>("Tags", persons, anna));
		Swing.onEdt(() -> {
			JMainFrame f = new JMainFrame(cfield);
			f.add(tfield, BorderLayout.SOUTH);
			f.setVisible(true);
			return f;
		});
		try
		{
			// Clicked through invokeLater because the dialog blocks; the test thread then waits
			// for the dialog that holds the tree.
			SwingUtilities.invokeLater(() -> cfield.getChangeButton().doClick());
			JDialog d = Swing.awaitDialog(JTree.class);
			JSearchTree st = Swing.find(d, JSearchTree.class, null);
			Swing.onEdt(() -> {
				// Typing and searching dri selects drills, which OK then commits to the field.
				st.getSearchField().setText("dri");
				st.search("dri");
				return null;
			});
			Swing.click(d, "OK");
			Swing.awaitClosed(d);

			SwingUtilities.invokeLater(() -> tfield.getEditButton().doClick());
			d = Swing.awaitDialog(JTagEditor.class);
			JTable table = Swing.find(d, JTable.class, null);
			// Adding family again, which anna already has, makes the editor refuse it with a
			// message dialog that is then dismissed.
			Swing.click(d, "Neu: Tags");
			JDialog input = Swing.awaitDialog("Input");
			Swing.onEdt(() -> {
				Swing.find(input, JTextField.class, null).setText("family");
				return null;
			});
			Swing.click(input, "OK");
			Swing.click(Swing.awaitDialog("Message"), "OK"); // "family: ist bereits vorhanden!"
			Swing.onEdt(() -> {
				// Ticks column 0 only on the row whose tag in column 1 is friends and unticks
				// family, so the result is exactly [friends].
				for (int r = 0; r < table.getRowCount(); r++)
					table.setValueAt(table.getValueAt(r, 1).toString().equals("friends"), r, 0);
				return null;
			});
			Swing.click(d, "OK");
			Swing.awaitClosed(d);
			assertEquals("[friends]", Swing.onEdt(() -> tfield.getRelevantValue().toString()));
			// The chosen category's ID is stored as the kind property before the person is
			// updated.
			anna.setProperty("kind", ((Kind) cfield.getRelevantValue()).getID());
			persons.update(anna);
		}
		finally
		{
			// The windows are disposed and the first handle is closed even when a step fails, and
			// this happens before the second handle reads.
			Swing.disposeAll();
			db.close();
		}

		GDB db2 = open();
		try
		{
			// A fresh handle reads from the database, so the check does not see objects held by
			// the first handle.
			GPerson read = db2.getStore(GPerson.class).getEntry(anna.getID());
			assertEquals("[friends]", read.getTags().toString());
			Category<?> kind = db2.getStore(Kind.class).getEntry(read.getProperty("kind"));
			// The path name joins ancestors with ->, which shows that drills was stored under
			// tools.
			assertEquals("tools->drills", Category.Adapter.getPathName(kind));
		}
		finally
		{
			db2.close();
		}
	}

	private static GDB open() throws Exception
	{
		GDB db = new GDB(GDBTestDatabase.factory());
		// The category store wraps a JDBC row store over kinds with its id, name and parent
		// columns, and uses parent to link each child to its parent.
		db.putClassStore(Kind.class, new CategoryStore<Kind>(new JDBCRowStore<Kind>(db, CategoryStore.createDefaultMapper(db,
			"kinds", "id", "name", "parent", null, Kind.class), Kind.class), "parent"));
		return db;
	}
}
