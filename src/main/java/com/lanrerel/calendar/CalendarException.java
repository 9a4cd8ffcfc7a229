package com.lanrerel.calendar;

/**
 * Thrown by a CalendarDB when an entry or alert is missing or exists already,
 * or when its storage fails.
 */
public class CalendarException extends Exception {

    private static final long serialVersionUID = 2398719876149846316L;

    public CalendarException(String message) {
        super(message);
    }

    public CalendarException(Throwable cause) {
        super(cause);
    }
}
