package com.lanrerel.calendar;

import java.util.Date;
import java.util.EventObject;

/**
 * When a change in a calendar occurs, this event is issued, carrying the 
 * calendar model and the date range that must be updated in the calendar.
 * <p>
 * If one of the dates is null then changes are assumed to be open.
 * 
 * @see CalendarModelListener
 * @see CalendarModel
 */
public class CalendarChangeEvent extends EventObject {
	private static final long serialVersionUID = -7945069648306594260L;
	private Date firstChangedDate;
	private Date lastChangedDate;
	
	/**
	 * Created a new Calendar change event for all date information.
	 * 
	 * @param source the calendar model that is affected
	 */
	public CalendarChangeEvent(CalendarModel source) {
		// Both bounds null mark the whole calendar as changed.
		this(source,null,null);
	}
	
	/**
	 * Creates a new calendar change event for the given calendar model
	 * and a date range that defines the portion of the current calendar
	 * that is affected by the change.
	 * 
	 * @param source the calendar model that is affected
	 * @param firstChangedDate the first date of the affected calendar part.
	 * @param lastChangedDate the last date of the affected calendar part.
	 */
	public CalendarChangeEvent(CalendarModel source, Date firstChangedDate, Date lastChangedDate) {
		// EventObject rejects a null source with IllegalArgumentException.
		super(source);
		
		// Stored as given with no order check, so a first date after the last is not rejected.
		// Null means the range is open on that side.
		this.firstChangedDate=firstChangedDate;
		this.lastChangedDate=lastChangedDate;
	}

	/**
	 * Returns the first changed date of the affected calendar part.
	 * Note that this value can be null - in which case the affected
	 * part has no lower bound.
	 * 
	 * @return the first date of the affected calendar portion
	 */
	public Date getFirstChangedDate() {
		return firstChangedDate;
	}
	
	/**
	 * Returns the last changed date of the affected calendar part.
	 * Note that this value can be null - in which case the affected
	 * part has no upper bound.
	 * 
	 * @return the last date of the affected calendar portion
	 */
	public Date getLastChangedDate() {
		return lastChangedDate;
	}

	/**
	 * Returns the source of this event.
	 * 
	 * @return the CalendarModel that fired this event
	 */
	@Override
	public CalendarModel getSource() {
		// Every constructor takes a CalendarModel, so the cast cannot fail. The source of an
		// EventObject is transient, so after deserialization this returns null.
		return (CalendarModel)super.getSource();
	}
}
