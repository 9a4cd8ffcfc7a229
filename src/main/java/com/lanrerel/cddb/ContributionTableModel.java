/*
 * Adapts a list of contributions to a three-column Swing table: resource, role and importance. The
 * constructor copies the given collection and sorts it by Contribution's order (most important
 * first, then by resource), and rows keep that order afterwards. Only the role column is editable,
 * and an edit changes the Contribution object itself before listeners are told.
 */
package com.lanrerel.cddb;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.swing.table.AbstractTableModel;

/**
 * Contributions as table rows: resource, role (editable) and importance, the most important first.
 */
class ContributionTableModel extends AbstractTableModel {

private static final long serialVersionUID = -7466353693906563101L;
List<Contribution> contributions;

public ContributionTableModel() {
  this(new ArrayList<Contribution>());
}

public ContributionTableModel(Collection<Contribution> contributions) {
  this.contributions = new ArrayList<Contribution>(contributions);
  // Row numbers index this sorted copy, not the caller's collection, so a row maps to a different
  // element than its position in the input.
  Collections.sort(this.contributions);
}

public Class<?> getColumnClass(int column) {
  switch (column) {
	case 0: return Resource.class;
	case 1: return Role.class;
	case 2: return Integer.class;
	default: throw new IllegalArgumentException("wrong column: " + column);
  }
}

public String getColumnName(int column) {
  switch (column) {
	case 0: return "resource";
	case 1: return "role";
	case 2: return "importance";
	default: throw new IllegalArgumentException("wrong column: " + column);
  }
}

public boolean isCellEditable(int row, int column) {
  return column == 1;
}

public void setValueAt(Object value, int row, int column) {
  if (column != 1) throw new IllegalArgumentException("wrong column: " + column);
  // The cast expects the cell editor to supply a Role; the change lands on the same Contribution
  // object the caller passed in.
  contributions.get(row).setRole((Role) value);
  fireTableCellUpdated(row, column);
}

public int getColumnCount() {
  return 3;
}

public int getRowCount() {
  return contributions.size();
}

public Object getValueAt(int row, int column) {
  Contribution c = contributions.get(row);
  switch (column) {
	case 0: return c.getResource();
	case 1: return c.getRole();
	case 2: return c.getImportance();
	default: throw new IllegalArgumentException("wrong column: " + column);
  }
}

}
