/*
 * Shows a month of a CalendarTableModel as a table, with month and year choosers above it. A
 * change in either chooser sets the model's own calendar to the first day of the chosen month, and
 * the model is handed that calendar again. Cells holding CalendarCell values are drawn as wrapped,
 * read-only text areas with tooltips.
 */
package com.lanrerel.calendar;

import com.lanrerel.ThirdParty;
import com.lanrerel.util.table.CalendarCellRenderer;
import com.lanrerel.util.table.TableUtils;
import com.toedter.calendar.JMonthChooser;
import com.toedter.calendar.JYearChooser;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextArea;

@ThirdParty("uses com.toedter.calendar")
public class JSimpleCalendarPanel extends JComponent {
    private static final long serialVersionUID = 1L;

    private final JTable table;

    private final CalendarTableModel model;

    public JSimpleCalendarPanel(CalendarModel model) {
        this(model, new Date());
    }

    public JSimpleCalendarPanel(CalendarModel model, Date month) {
        // Starts at day 1 of the year and month CalendarHelper reports for the given date.
        this(model, new GregorianCalendar(new CalendarHelper().getYear(month), new CalendarHelper().month(month), 1));
    }

    public JSimpleCalendarPanel(CalendarModel cmodel, Calendar cal) {
        this(new CalendarTableModel(cmodel, cal));
    }

    public JSimpleCalendarPanel(CalendarTableModel model) {
        this.model = model;
        final Calendar cal = model.getCalendar();

        setLayout(new BorderLayout());

        final JMonthChooser mc = new JMonthChooser();
        final JYearChooser yc = new JYearChooser();

        JPanel cpanel = new JPanel();
        cpanel.add(mc);
        cpanel.add(yc);
        add(cpanel, BorderLayout.NORTH);

        // The choosers are set before the listener is attached, so setting them does not push an
        // update into the model.
        yc.setYear(cal.get(Calendar.YEAR));
        mc.setMonth(cal.get(Calendar.MONTH));

        table = new JTable(model);
        table.getTableHeader().setReorderingAllowed(false);

        PropertyChangeListener pcl = new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent ev) {
                // Writes into the calendar object taken from the model, with the day fixed at 1,
                // then passes it back so the model refreshes.
                cal.set(yc.getYear(), mc.getMonth(), 1);
                model.setCalendar(cal);
            }
        };

        mc.addPropertyChangeListener("month", pcl);
        yc.addPropertyChangeListener("year", pcl);

        CalendarCellRenderer renderer = new CalendarCellRenderer() {
            private static final long serialVersionUID = 1L;

            @Override
            protected java.awt.Component createComponentForDateValue(Object value) {
                // A null cell value shows as empty text.
                JTextArea ta = new JTextArea(value == null ? "" : value.toString()); 
                ta.setFont(Font.decode("Arial Narrow 11"));
                ta.setEditable(false);
                ta.setLineWrap(true);
                ta.setWrapStyleWord(true);
                return ta;
            }
        };

        // Applies only to columns whose class is CalendarCell, wrapping the text-area renderer so
        // it also gives tooltips.
        table.setDefaultRenderer(CalendarCell.class, TableUtils.getToolTipRenderer(renderer));

        JPanel tpanel = TableUtils.fitToPanel(table, true);
        // Preferred size of the table area, which is laid out in the centre under the choosers.
        tpanel.setPreferredSize(new Dimension(550, 300));
        add(tpanel, BorderLayout.CENTER);
    }

    public JTable getTable() {
        return table;
    }

    public CalendarTableModel getModel() {
        return model;
    }
}
