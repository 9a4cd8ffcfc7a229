/*
 * Renders calendar cells in a table. Week-header cells become a centered week-number label. Other
 * cells reuse this panel, with the date string on top and a component built from the cell value
 * below. That component is chosen by the value's type, and collections are turned into arrays so
 * they show as a scrolling list.
 */
package com.lanrerel.util.table;

import com.lanrerel.calendar.CalendarCell;
import com.lanrerel.calendar.CalendarHelper;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Image;
import java.util.Collection;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

public class CalendarCellRenderer extends JPanel implements TableCellRenderer {

  private static final long serialVersionUID = -8186431920087777689L;
  private final CalendarHelper ch = new CalendarHelper();

  public CalendarCellRenderer() {
    this.setLayout(new BorderLayout());
  }

  @Override
  public Component getTableCellRendererComponent(JTable table,
                                                 Object value,
                                                 boolean isSelected,
                                                 boolean hasFocus,
                                                 int row,
                                                 int column) {
    // The same panel is reused for every cell, so the previous cell's children must be cleared
    // first.
    removeAll();

    // The value must be a CalendarCell; any other type fails the cast.
    CalendarCell cell = ((CalendarCell) value);
    if (cell.isWeekHeader()) {
      JLabel label = new JLabel(String.valueOf(this.ch.weekInYear(cell.getDate())));
      label.setHorizontalAlignment(JLabel.CENTER);
      return label;
    }

    this.add(new JLabel(cell.getDateString()), BorderLayout.NORTH);
    this.add(createComponentForDateValue(cell.getValue()));

    return this;
  }

  protected Component createComponentForDateValue(Object value) {

    if (value instanceof Component) {
      return (Component) value;
    } else if (value instanceof Image) {
      return new JLabel(new ImageIcon((Image) value));
    } else if (value instanceof Collection) {
      // Converting to an array routes collections into the list branch below.
      return createComponentForDateValue(((Collection<?>) value).toArray());
    } else if (value instanceof Object[]) {
      return new JScrollPane(new JList((Object[]) value));
    }

    // Null becomes an empty label.
    return new JLabel(value == null ? "" : value.toString());
  }
}
