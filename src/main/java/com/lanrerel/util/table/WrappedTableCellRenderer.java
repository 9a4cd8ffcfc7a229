/*
 * Decorates another cell renderer: each call takes the wrapped renderer's component, passes it
 * through an optional Processor that may replace it, then hands the result to an optional label
 * handler if it is a JLabel. A label handler is accepted only when the wrapped renderer itself is
 * a JLabel, checked by setLabelHandler, which the constructor also uses. Customizer and handler
 * are set through synchronized accessors but read without locking while rendering.
 */
package com.lanrerel.util.table;

import com.lanrerel.util.Handler;
import com.lanrerel.util.Processor;
import com.lanrerel.util.Wrapped;

import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

public class WrappedTableCellRenderer implements TableCellRenderer, Wrapped<TableCellRenderer> {
	private final TableCellRenderer renderer;
	private Processor<Component, RuntimeException> customizer;
	private Handler<JLabel, RuntimeException> labelHandler;

	public WrappedTableCellRenderer(TableCellRenderer renderer) {
		// The cast picks the Processor constructor, since a bare null would match both overloads.
		this(renderer, (Processor<Component, RuntimeException>)null);
	}

	public WrappedTableCellRenderer(TableCellRenderer renderer, Handler<JLabel, RuntimeException> labelHandler) {
		this.renderer = renderer;
		// Goes through the setter so the JLabel check also applies at construction.
		setLabelHandler(labelHandler);
	}

	public WrappedTableCellRenderer(TableCellRenderer renderer, Processor<Component, RuntimeException> customizer) {
		this.renderer = renderer;
		this.customizer = customizer;
	}

	public TableCellRenderer unwrap() {
		return renderer;
	}

	public synchronized Processor<Component, RuntimeException> getCustomizer() {
		return customizer;
	}

	public synchronized void setCustomizer(Processor<Component, RuntimeException> customizer) {
		this.customizer = customizer;
	}

	public Component getTableCellRendererComponent(JTable table, Object value, 
			boolean isSelected, boolean hasFocus, int row, int column) {
		Component c = renderer.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

		if(customizer != null)
			c = customizer.process(c);

		// Tested on the customizer's result, which may differ from the wrapped renderer's
		// component.
		if(c instanceof JLabel)
			customizeLabel((JLabel)c);

		return c;
	}

	public synchronized Handler<JLabel, RuntimeException> getLabelHandler() {
		return labelHandler;
	}

	public synchronized void setLabelHandler(Handler<JLabel, RuntimeException> labelHandler)
	throws IllegalStateException {
		// The check is on the wrapped renderer, not on the component a given call returns.
		if(labelHandler != null && !(renderer instanceof JLabel)) {
			throw new IllegalStateException("underlying renderer is not a JLabel");
		}

		this.labelHandler = labelHandler;
	}

	protected void customizeLabel(JLabel label) {
		// The handler receives this wrapper and the label.
		if(labelHandler != null)
			labelHandler.handle(this, label);
	}
}
