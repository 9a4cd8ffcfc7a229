/*
 * Shows the holidays of a HolidayCalendar in a list and lets the user edit them. Delete removes
 * the selected holidays and Insert adds one. Each edit is applied to both the calendar and the
 * list model, and then reported to the registered DataChangeListeners.
 */
package com.lanrerel.calendar;

import com.lanrerel.ThirdParty;
import com.lanrerel.util.gui.Menus;
import com.lanrerel.util.gui.MyJCalendar;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventListener;
import java.util.Iterator;

import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.JOptionPane;

@ThirdParty("com.toedter.calendar.JCalendar")
public class JHolidayList extends JList {
    private static final long serialVersionUID = 6868746434614388907L;

    private HolidayCalendar holidays;

    public JHolidayList(HolidayCalendar holidays) {
        super(new DefaultListModel());

        this.holidays = holidays;

        // Fills the model in the calendar's sorted order, so list positions match calendar order.
        for (Holiday h : holidays.getHolidays())
            ((DefaultListModel) getModel()).addElement(h);

        addKeyListener(new KeyAdapter() {
            public void keyPressed(KeyEvent ev) {
                if (ev.getKeyCode() == KeyEvent.VK_DELETE) removeSelectedHolidays();
                if (ev.getKeyCode() == KeyEvent.VK_INSERT) addHoliday();
            }
        });

    }

    public void addDataChangeListener(DataChangeListener listener) {
        // Uses JComponent's own listener list, which the add and remove methods read back by type.
        listenerList.add(DataChangeListener.class, listener);
    }

    public void addHoliday() {
        MyJCalendar jc = new MyJCalendar();

        int result = JOptionPane.showConfirmDialog(this, jc, Menus.language().getString("holiday date"),
                                                   JOptionPane.OK_CANCEL_OPTION);

        // Cancelling the date dialog adds nothing.
        if (result != JOptionPane.OK_OPTION) return;

        Date date = jc.getDate();
        String name = JOptionPane.showInputDialog(this, Menus.language().getString("enter holiday name"), DateFormat
                .getDateInstance(DateFormat.SHORT).format(date), JOptionPane.PLAIN_MESSAGE);

        // A null name means the input dialog was cancelled. The suggested name is the date in
        // short format.
        if (name == null) return;

        Holiday h = new Holiday(name, date);
        holidays.addHoliday(h);

        // Counts the holidays dated no later than the new one, then subtracts one, which gives the
        // new holiday's position. For example, with sorted dates A, new, B, the count is 2 and the
        // index is 1.
        int n = -1;

        for (Iterator<Holiday> i = holidays.getHolidays().iterator(); i.hasNext();) {
            if (i.next().getDate().after(h.getDate())) break;
            n++;
        }

        ((DefaultListModel) getModel()).insertElementAt(h, n);
        setSelectedValue(h, true);

        for (DataChangeListener listener : listenerList.getListeners(DataChangeListener.class)) {
            listener.holidayAdded(h);
        }
    }

    public void removeSelectedHolidays() {
        // Without a selection, no confirmation is shown.
        if (getSelectedIndex() < 0) return;

        int result = JOptionPane.showConfirmDialog(this, Menus.language().getString("delete holiday(s)?"));
        // showConfirmDialog offers yes, no and cancel; only yes, which has the same value as
        // OK_OPTION, continues.
        if (result != JOptionPane.OK_OPTION) return;

        ArrayList<Holiday> list = new ArrayList<Holiday>();

        for (Object sel : getSelectedValues()) {
            // Each selected holiday is removed from both the calendar and the list model.
            holidays.removeHoliday((Holiday) sel);
            ((DefaultListModel) getModel()).removeElement(sel);

            list.add((Holiday) sel);
        }

        // Listeners get one array covering the whole batch, not one call per holiday.
        Holiday[] hl = list.toArray(new Holiday[list.size()]);

        for (DataChangeListener listener : listenerList.getListeners(DataChangeListener.class)) {
            listener.holidayDeleted(hl);
        }
    }

    public HolidayCalendar getHolidayCalendar() {
        return holidays;
    }

    public interface DataChangeListener extends EventListener {
        public void holidayAdded(Holiday holiday);

        public void holidayDeleted(Holiday[] holiday);
    }
}
