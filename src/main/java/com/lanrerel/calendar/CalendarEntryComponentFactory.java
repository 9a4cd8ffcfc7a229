package com.lanrerel.calendar;

import java.awt.Component;

/**
 * A {@link CalendarEntry} component factory that creates a
 * component for a {@link CalendarEntry}.
 * This can be used by
 * {@link JDayGrid} to create a component for each respective entry.
 */
public interface CalendarEntryComponentFactory {
    /**
     * Creates a component for the calendar entry.
     *
     * @param parent the parent component
     * @param entry the calendar entry
     * @return the component
     */
    public Component createComponent(Component parent, CalendarEntry entry);
}
