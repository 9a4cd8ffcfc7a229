/*
 * Shows one calendar entry as an opaque cyan label carrying the entry's text, and keeps the entry
 * so a placed component can be mapped back to its data.
 */
package com.lanrerel.calendar;

import com.lanrerel.Debug;

import java.awt.Color;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JLabel;

public class JCalendarEntry extends JLabel {

    private static final long serialVersionUID = 1072096062312357065L;

    /**
     * The entry this label was built for; getEntry returns it unchanged.
     */
    CalendarEntry entry;

    public JCalendarEntry(CalendarEntry entry) {
        super(entry.toString());
        this.entry = entry;
        setBackground(Color.cyan);
        setOpaque(true);

        addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent ev) {
                Debug.show(JCalendarEntry.this, "not done, yet");

            }
        });
    }

    public CalendarEntry getEntry() {
        return entry;
    }
}
