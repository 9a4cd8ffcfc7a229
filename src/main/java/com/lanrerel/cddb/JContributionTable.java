/*
 * Table that accepts only a ContributionTableModel; setModel rejects other models and sets widths
 * for the first two columns. Role cells are edited with a combo box, and every cell shows its
 * contribution's comment as a tooltip.
 */
package com.lanrerel.cddb;

import java.awt.Component;

import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

class JContributionTable
	extends JTable
{
	private static final long serialVersionUID = -348594417082147657L;
	DefaultTableCellRenderer conRenderer=new DefaultTableCellRenderer()
	{
		private static final long serialVersionUID = -8170749414119166652L;
		public Component getTableCellRendererComponent (
			JTable table, Object value, boolean isSelected, boolean hasFocus,
			int row, int column
		)
		{
			JLabel label=(JLabel)super.getTableCellRendererComponent(
				table, value, isSelected, hasFocus, row, column);
			// getModel resolves to the enclosing table; the view row indexes the model's
			// contributions list directly, which matches only while rows are neither sorted nor
			// filtered.
			Contribution c= ((ContributionTableModel)getModel()).
				contributions.get(row);
			label.setToolTipText(c.getComment());
			return label;
		}
	};
	TableCellEditor roleEditor=new DefaultCellEditor(
		new JComboBox(Role.getKnownRoles())
	);

	public JContributionTable ()
	{
		this(new ContributionTableModel());
		// Applies to every column whose model reports Role as its class.
		setDefaultEditor(Role.class, roleEditor);
	}

	public JContributionTable (ContributionTableModel m)
	{
		super(m);
	}

	/**
	 * Every cell uses the one renderer, so all columns get the comment tooltip.
	 */
	public TableCellRenderer getCellRenderer(int row, int column)
	{
		return conRenderer;
	}

	public void setModel(TableModel m)
	{
		// The model needs at least two columns, because the widths below address columns 0 and 1
		// of the column model rebuilt from it.
		if (!(m instanceof ContributionTableModel))
		throw new IllegalArgumentException(
			"only ContributionTableModel objects are allowed for a model");
		super.setModel(m);
		TableColumnModel cm=getColumnModel();
		cm.getColumn(0).setPreferredWidth(100);
		cm.getColumn(1).setPreferredWidth(50);
	}
}
