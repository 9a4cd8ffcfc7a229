/*
 * Single-selection table that accepts only a TrackTableModel; setModel rejects other models and
 * sizes three columns. Column 2 shows minutes and seconds, and the editable state lives in the
 * current model, not in the table.
 */
package com.lanrerel.cddb;

import com.lanrerel.Todo;

import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

@Todo
class JTrackTable
	extends JTable
{
	private static final long serialVersionUID = 1214742371125818260L;

	class TimeRenderer
		extends DefaultTableCellRenderer
	{	
		private static final long serialVersionUID = -6383395918480327237L;
		TimeRenderer ()
		{ 
			super(); 
			setHorizontalAlignment(RIGHT);
		}

		/**
		 * Expects an Integer count of seconds; e.g. 125 gives 125/60=2 and 125%60=5, padded to
		 * "2:05".
		 */
		protected void setValue(Object value)
		{
			int totalSec=((Integer)value).intValue();
			int minutes=totalSec/60;
			int seconds=totalSec%60;
			String s=minutes+":";
			s+=(seconds<10 ? "0"+seconds : String.valueOf(seconds));
			super.setValue(s);
		}

		public Component getTableCellRendererComponent (
			JTable table, Object value, boolean isSelected, boolean hasFocus,
			int row, int column
		)
		{
			JLabel label=(JLabel)super.getTableCellRendererComponent(
				table, value, isSelected, hasFocus, row, column);
			// getModel resolves to the enclosing JTrackTable; the view row indexes the model's
			// tracks list directly.
			Track t= ((TrackTableModel)getModel()).tracks.get(row);
			label.setToolTipText(t.getDescription());
			return label;
		}
	}

	TimeRenderer timeRenderer=new TimeRenderer();

	/**
	 * Delegates to the model, so installing a new model replaces this state.
	 */
	public boolean isEditable()
	{
		return ((TrackTableModel)getModel()).isEditable();
	}

	public void setEditable(boolean flag)
	{
		((TrackTableModel)getModel()).setEditable(flag);
	}

	public JTrackTable ()
	{
		this(new TrackTableModel());
	}

	public JTrackTable (TrackTableModel m)
	{
		super(m);
		setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
	}

	public TableCellRenderer getCellRenderer(int row, int column)
	{
		// The index is the view column, so moving columns moves the time format with them.
		return column==2 ? timeRenderer : super.getCellRenderer(row, column);
	}

    public void setModel(TableModel m)
	{
		// The model needs at least three columns, because widths for columns 0 to 2 follow.
		if (!(m instanceof TrackTableModel))
		throw new IllegalArgumentException(
			"only TrackTableModel objects are allowed for a model");
		super.setModel(m);
		TableColumnModel cm=getColumnModel();
		cm.getColumn(0).setPreferredWidth(20);
		cm.getColumn(1).setPreferredWidth(400);
		cm.getColumn(2).setPreferredWidth(40);
	}
}
