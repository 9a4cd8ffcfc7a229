package com.lanrerel.calendar;

/**
 * This interface allows to be notified of changes in
 * the {@link CalendarModel}.
 *
 */
public interface CalendarModelListener {
    /**
     * Reacts to the change of the calendar model.
     *
     * @param event the {@link CalendarChangeEvent}
     */
    void calendarChanged(CalendarChangeEvent event);
}
