/*
 * Checks form handling in four cases: a dialog that will not close while its validator warns, a
 * bean form that builds a field for each property, a field bound to a bean property, and panel and
 * entry forms that save what was typed. Blocking dialogs run on their own thread while the test
 * thread answers them. The Person bean supplies a String, a File and an enum property, so each
 * kind of generated field gets exercised.
 */
package com.lanrerel.util.gui;

import static org.junit.Assert.assertEquals;

import java.awt.Component;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

import org.junit.Test;

/**
 * A form dialog refuses input its validator rejects and returns the committed value; a bound
 * field writes what is typed into its bean.
 */
public class FormDialogTest
{
	/**
	 * A plain bean whose getter and setter pairs define the name, photo and state properties that
	 * the forms discover.
	 */
	public static class Person
	{
		private String name;
		private java.io.File photo;
		/**
		 * state starts at NEW, so the enum field has a value to replace.
		 */
		private Thread.State state = Thread.State.NEW;

		public java.io.File getPhoto()
		{
			return photo;
		}

		public void setPhoto(java.io.File photo)
		{
			this.photo = photo;
		}

		public Thread.State getState()
		{
			return state;
		}

		public void setState(Thread.State state)
		{
			this.state = state;
		}

		public String getName()
		{
			return name;
		}

		public void setName(String name)
		{
			this.name = name;
		}
	}

	@Test
	public void validatesAndCommits() throws Exception
	{
		Swing.assumeDisplay();
		JTextField field = new JTextField(10);
		FormValidator<String> validator = new FormValidator<String>()
		{
			public void validateForm(Component form) throws FormValidationWarning
			{
				// A blank text raises a warning that names the field, which keeps the dialog open.
				if (field.getText().isEmpty())
					throw new FormValidationWarning(form, "name missing", field);
			}

			public String commitFormAction(Component form)
			{
				return field.getText();
			}
		};
		FormDialog<String> dialog = Swing.onEdt(() -> new FormDialog<String>(null, "name", field, validator));
		AtomicInteger result = new AtomicInteger(-1);
		// processForm blocks until the dialog closes, so it runs off the test thread, and its
		// result is stored for the final check.
		Thread t = new Thread(() -> result.set(dialog.processForm()));
		t.start();

		JDialog d = Swing.awaitDialog(JTextField.class);
		// Pressing OK with the field still empty triggers the validator's warning dialog.
		Swing.click(d, "OK");
		JDialog warning = Swing.awaitDialog(JOptionPane.class);
		Swing.click(warning, "OK");
		Swing.awaitClosed(warning);
		Swing.onEdt(() -> {
			field.setText("Ada");
			return null;
		});
		// With text present, validation passes, the value is committed, and processForm returns
		// ACCEPTED.
		Swing.click(d, "OK");
		t.join(5000);
		assertEquals(FormDialog.ACCEPTED, result.get());
	}

	@Test
	public void methodFormEditsEveryPropertyOfTheBean()
	{
		Person p = new Person();
		p.setName("Eve");
		JMethodTableModelComponent<Person> form = new JMethodTableModelComponent<Person>(p);
		// Sets only the enum and file fields; the name field keeps Eve from the bean.
		for (javax.swing.JComponent field : form.getFields())
		{
			if (field instanceof JEnumField)
				((JEnumField<Thread.State>) field).setRelevantValue(Thread.State.BLOCKED);
			else if (field instanceof JFileField)
				((JFileField) field).setFile(new java.io.File("/tmp/eve.png"));
		}
		// getRelevantValue collects the field values back into a Person.
		Person edited = form.getRelevantValue();
		assertEquals(Thread.State.BLOCKED, edited.getState());
		assertEquals(new java.io.File("/tmp/eve.png"), edited.getPhoto());
		assertEquals("Eve", edited.getName());
	}

	@Test
	public void boundFieldWritesIntoTheBean()
	{
		Person p = new Person();
		p.setName("Bob");
		FormHelper helper = new FormHelper();
		JTextField field = (JTextField) helper.createComponentFor(String.class);
		// Binding shows the current name, and later edits write straight into p.
		helper.bind(field, p, "name", null, null);
		assertEquals("Bob", field.getText());
		field.setText("Carol");
		assertEquals("Carol", p.getName());
		// createBoundField makes a field tied to photo, so setting its value updates the bean.
		helper.setValueFor(new java.io.File("/tmp/bob.png"), helper.createBoundField(p, "photo", null));
		assertEquals(new java.io.File("/tmp/bob.png"), p.getPhoto());
	}

	@Test
	public void panelAndEntryFormsSaveWhatWasTyped() throws Exception
	{
		Swing.assumeDisplay();
		JTextField field = new JTextField("x");
		java.util.List<Object> saved = new java.util.ArrayList<Object>();
		FormPanel panel = new FormPanel(field, new FormValidator<String>()
		{
			public void validateForm(Component form)
			{
			}

			public String commitFormAction(Component form)
			{
				return field.getText();
			}
		}, false);
		panel.addListener(new FormListener.Adapter()
		{
			public void formSaved(java.awt.Container form, Object value)
			{
				saved.add(value);
			}
		});
		// The panel listens for value changes, which tell it there is something to save.
		field.addPropertyChangeListener("value", panel);
		// Before any change is signalled, saving returns null.
		assertEquals(null, panel.performSaveAction());
		field.setText("typed");
		// Fires the value change by hand so the panel sees an edit.
		field.firePropertyChange("value", 0, 1);
		// Saving now commits the typed text and notifies the formSaved listener once.
		assertEquals("typed", panel.performSaveAction());
		assertEquals(java.util.List.of("typed"), saved);

		com.lanrerel.db.PropertyEntryImpl entry = new com.lanrerel.db.PropertyEntryImpl("p1");
		entry.setProperty("name", "Ann");
		// The property editor starts with city=Rome. Row 0, column 1 is edited to Oslo and then
		// written into the entry.
		JPropertyEditor editor = new JPropertyEditor(java.util.Map.of("city", "Rome"));
		editor.getJTable().setValueAt("Oslo", 0, 1);
		editor.writePropertiesInto(entry);
		java.util.List<Object> set = new java.util.ArrayList<Object>();
		JPropertyEntryForm<com.lanrerel.db.PropertyEntryImpl> form = Swing.onEdt(
			() -> new JPropertyEntryForm<com.lanrerel.db.PropertyEntryImpl>(entry, set::add, "name"));
		// The form serves as both the component and the validator of the dialog.
		FormDialog<com.lanrerel.db.PropertyEntryImpl> dialog = Swing.onEdt(() -> new FormDialog<com.lanrerel.db.PropertyEntryImpl>(null, "entry", form, form));
		Thread t = new Thread(dialog::processForm);
		t.start();
		JDialog d = Swing.awaitDialog("entry");
		Swing.onEdt(() -> {
			Swing.find(d, JTextField.class, null).setText("Bea");
			return null;
		});
		Swing.click(d, "OK");
		t.join(5000);
		// After OK, the entry holds the typed name and still keeps city from the property editor.
		assertEquals("Bea", entry.getProperty("name"));
		assertEquals("Oslo", entry.getProperty("city"));
		assertEquals(java.util.List.of(entry), set);
	}
}
