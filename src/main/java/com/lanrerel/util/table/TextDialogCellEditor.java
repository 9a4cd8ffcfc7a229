/*
 * Edits a String cell in a text component shown in a separate dialog by AbstractDialogCellEditor,
 * moving the value in and out through setText and getText.
 */
package com.lanrerel.util.table;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.JEditorPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.text.JTextComponent;

/**
 * A TextDialogCellEditor edits text in a separate dialog window.
 */
public class TextDialogCellEditor extends AbstractDialogCellEditor<String> {
	private static final long serialVersionUID = 253252562603981382L;

	protected final JTextComponent textComponent;

    public TextDialogCellEditor(JTextComponent textComponent, boolean resizable) {
		super(textComponent, null, resizable);
		// The component is read back from the superclass field after super has stored it.
		this.textComponent = (JTextComponent)dialogComponent;

		if(textComponent instanceof JTextArea || textComponent instanceof JEditorPane) {
			// Text areas and editor panes are shown inside a scroll pane, and focus reaching the
			// pane is passed on to the text component so typing goes there.
			dialogComponent = new JScrollPane(textComponent);
			dialogComponent.addFocusListener(new FocusAdapter() {
				@Override
				public void focusGained(FocusEvent ev) {
					TextDialogCellEditor.this.textComponent.requestFocusInWindow();
				}
			});
		}
	}

	public JTextComponent getTextComponent() {
		return textComponent;
	}

	@Override
	public String getRelevantValue() {
		return textComponent.getText();
	}

	@Override
	public void setRelevantValue(String txt) throws Exception {
		textComponent.setText(txt);
	}
}
