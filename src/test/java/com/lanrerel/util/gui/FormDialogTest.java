package com.lanrerel.util.gui;

import static org.junit.Assert.assertEquals;

import java.awt.Component;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

import org.junit.Test;

/**
 * J16: a form dialog refuses input its validator rejects and returns the committed value; a bound
 * field writes what is typed into its bean.
 */
public class FormDialogTest
{
	public static class Person
	{
		private String name;
		private java.io.File photo;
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
		Thread t = new Thread(() -> result.set(dialog.processForm()));
		t.start();

		JDialog d = Swing.awaitDialog(JTextField.class);
		Swing.click(d, "OK");
		JDialog warning = Swing.awaitDialog(JOptionPane.class);
		Swing.click(warning, "OK");
		Swing.awaitClosed(warning);
		Swing.onEdt(() -> {
			field.setText("Ada");
			return null;
		});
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
		for (javax.swing.JComponent field : form.getFields())
		{
			if (field instanceof JEnumField)
				((JEnumField<Thread.State>) field).setRelevantValue(Thread.State.BLOCKED);
			else if (field instanceof JFileField)
				((JFileField) field).setFile(new java.io.File("/tmp/eve.png"));
		}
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
		helper.bind(field, p, "name", null, null);
		assertEquals("Bob", field.getText());
		field.setText("Carol");
		assertEquals("Carol", p.getName());
	}
}
