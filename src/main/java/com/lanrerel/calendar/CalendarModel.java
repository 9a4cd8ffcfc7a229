package com.lanrerel.calendar;

import java.util.Date;

/**
 * Provides information about Date-specific values.<br>
 * The {@link CalendarTableModel} use this to retrieve the value for each {@link CalendarCell cell}.
 *
 */
public interface CalendarModel {
    /**
     * Retrieves the value for the given date.
     *
     * @param date the date for which the value is to be determined
     * @return the value or null if no value was defined for this date
     */
    Object getValueFor(Date date);

    /**
     * Adds a listener to this calendar model.
     *
     * @param listener the {@link CalendarModelListener}
     */
    void addCalendarModelListener(CalendarModelListener listener);

    /**
     * Removes a listener.
     *
     * @param listener the {@link CalendarModelListener}
     */
    void removeCalendarModelListener(CalendarModelListener listener);
}
