/*
 * Cell editor base that starts mouse-triggered editing only after a configurable click count;
 * other events defer to the superclass.
 */
package com.lanrerel.util.table;

import java.awt.event.MouseEvent;
import java.util.EventObject;

import javax.swing.AbstractCellEditor;

public abstract class AbstractSpecialCellEditor extends AbstractCellEditor {

  private static final long serialVersionUID = 3403255788339617511L;
  private int clickCountToStart = 2;

  @Override
  public boolean isCellEditable(EventObject ev) {
    if (ev instanceof MouseEvent) {
      // With the default of 2, a single click returns false.
      return ((MouseEvent) ev).getClickCount() >= this.clickCountToStart;
    }

    return super.isCellEditable(ev);
  }

  public int getClickCountToStart() {
    return this.clickCountToStart;
  }

  public void setClickCountToStart(int clickCountToStart) {
    this.clickCountToStart = clickCountToStart;
  }
}
