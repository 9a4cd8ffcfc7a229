/*
 * The text field is the only store of the value: getFile reads and trims its text, and setFile
 * writes a path into it. The button runs the shared file chooser and writes the approved file back
 * through setFile. The button is usable only while the field is both editable and enabled;
 * setEditable and setEnabled each keep this by consulting the other state.
 */
package com.lanrerel.util.gui;

import com.lanrerel.util.ValueRetriever;
import com.lanrerel.util.ValueSetter;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * A text field holding a file's path, with a button that picks the file in a file chooser. Empty
 * text means no file.
 */
public class JFileField extends JPanel implements ValueRetriever<File>, ValueSetter<File>, EditableComponent
{
	private static final long serialVersionUID = 1L;
	private final JTextField textField;
	private final JButton button;
	/**
	 * One chooser serves every button press, so settings made through getJFileChooser apply to
	 * each pick.
	 */
	private final JFileChooser fileChooser = new JFileChooser();

	public JFileField()
	{
		this(null, 20);
	}

	public JFileField(int columns)
	{
		this(null, columns);
	}

	public JFileField(File file, int columns)
	{
		super(new BorderLayout());
		textField = new JTextField(columns);
		button = new JButton("...");
		button.setToolTipText("choose file");
		button.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ev)
			{
				File f = getFile();
				// Made absolute so a relative path typed in the field is resolved against the
				// working directory before the chooser shows it.
				if (f != null)
					fileChooser.setSelectedFile(f.getAbsoluteFile());
				if (fileChooser.showDialog(JFileField.this, null) == JFileChooser.APPROVE_OPTION)
					setFile(fileChooser.getSelectedFile());
			}
		});
		add(textField, BorderLayout.CENTER);
		add(button, BorderLayout.EAST);
		setFile(file);
	}

	public JTextField getJTextField()
	{
		return textField;
	}

	public JFileChooser getJFileChooser()
	{
		return fileChooser;
	}

	/**
	 * The file named in the field, or null when it is empty.
	 */
	public File getFile()
	{
		// Trimmed, so text of spaces only counts as no file.
		String path = textField.getText().trim();
		return path.isEmpty() ? null : new File(path);
	}

	public void setFile(File file)
	{
		// A null file empties the field.
		textField.setText(file == null ? null : file.getPath());
	}

	public File getRelevantValue()
	{
		return getFile();
	}

	public void setRelevantValue(File file)
	{
		setFile(file);
	}

	public boolean isEditable()
	{
		return textField.isEditable();
	}

	public void setEditable(boolean flag)
	{
		textField.setEditable(flag);
		button.setEnabled(flag && isEnabled());
	}

	@Override
	public void setEnabled(boolean flag)
	{
		super.setEnabled(flag);
		textField.setEnabled(flag);
		button.setEnabled(flag && textField.isEditable());
	}
}
