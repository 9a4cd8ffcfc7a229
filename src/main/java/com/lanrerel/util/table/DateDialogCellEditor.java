/*
 * A cell editor for dates whose dialog shows a calendar together with a toggle button that lets
 * the user choose no date. The inner component turns a selected toggle into a null result and
 * otherwise returns the calendar's date. The two overrides pass the cell value to and from that
 * component.
 */
package com.lanrerel.util.table;

import com.lanrerel.ThirdParty;
import com.lanrerel.util.gui.MyAbstractAction;
import com.lanrerel.util.gui.MyJCalendar;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.util.Date;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JToggleButton;

@ThirdParty("uses com.toedter")
public class DateDialogCellEditor extends AbstractDialogCellEditor<Date> {

	private static final long serialVersionUID = 27249007762972952L;

	static class JDialogComponent extends JComponent {

		private static final long serialVersionUID = 1L;
		private Date defaultDate = new Date();
		private final MyJCalendar jcal = new MyJCalendar();
		private final JToggleButton button;

		@SuppressWarnings("serial")
		JDialogComponent(Date defaultDate) {

			// A null default falls back to the time of construction, and setDate shows that date
			// for null cells.
			this.defaultDate = defaultDate == null ? new Date() : defaultDate;

			button = new JToggleButton(new MyAbstractAction("kein Datum") {
				private static final long serialVersionUID = 1L;
				@Override
				protected void performAction(ActionEvent ev, Component parent)	throws Exception {
					// Selecting the toggle greys out the calendar, and while it is selected
					// getDate returns null.
					jcal.setEnabled(!button.isSelected());
				}
			});
			setLayout(new BorderLayout());
			add(jcal);
			JPanel panel = new JPanel();
			panel.add(button);
			add(panel, BorderLayout.SOUTH);
		}

		/**
		 * Clearing the toggle here means a null cell opens on defaultDate with the calendar
		 * enabled, not in no-date mode.
		 */
		void setDate(Date date) {
			jcal.setDate(date == null ? defaultDate : date);
			button.setSelected(false);
			jcal.setEnabled(true);

		}

		Date getDate() {
			return button.isSelected() ? null : jcal.getDate();
		}
	}

	public DateDialogCellEditor() {
		this(null, null);
	}

	public DateDialogCellEditor(String dialogTitle) {
		this(dialogTitle, null);
	}

	public DateDialogCellEditor(String dialogTitle, Date defaultDate) {
		super(new JDialogComponent(defaultDate), dialogTitle);
	}

	@Override
	public Date getRelevantValue() {
		// The cast holds because the constructor passes a JDialogComponent to the superclass.
		return ((JDialogComponent) dialogComponent).getDate();
	}

	@Override
	public void setRelevantValue(Date date) throws Exception {
		((JDialogComponent) dialogComponent).setDate(date);
	}
}
