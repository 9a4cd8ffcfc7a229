package com.lanrerel.calendar;

import java.util.ArrayList;
import java.util.Date;

/**
 * A convenience class that takes care of managing an event listener list on the 
 * calendar model. It provides all methods that are declared in the CalendarModel 
 * interface and it provides the option to fire information about changed calendar 
 * sections to the registered listeners.
 * <p>
 * You may extend this class in order to implement your own calendar data model.
 */
public abstract class AbstractCalendarModel implements CalendarModel {
	/**
	 * Guarded by this object's lock. Duplicates are kept, so a listener added twice is called
	 * twice and one remove drops only one registration.
	 */
	private final ArrayList<CalendarModelListener> listeners
			=new ArrayList<CalendarModelListener>();
	
	/** {@inheritDoc} */
	@Override
	synchronized public void addCalendarModelListener(
			CalendarModelListener listener) {
		listeners.add(listener);
	}
	
	/** {@inheritDoc} */
	@Override
	synchronized public void removeCalendarModelListener(
			CalendarModelListener listener) {
		listeners.remove(listener);
	}
	
	/**
	 * Returns a copy of all registered calendar model listeners. 
	 * @return the registered calendar data listeners.
	 */
	synchronized public CalendarModelListener[] getListeners() {
		return listeners.toArray(
				new CalendarModelListener[listeners.size()]);
	}
	
	/**
	 * Fires a new calendar change event and informs all registered listeners
	 * about a complete calendar change.
	 */
	public void fireChange() {
		// Null bounds mark the change as unbounded on both sides, meaning the whole calendar.
		fireChange(null,null);
	}

	/**
	 * Fires a new calendar change event and informs all registered listeners
	 * about changes between the given dates.
	 * 
	 * @param firstChangedDate the first date of the affected calendar part.
	 * @param lastChangedDate the last date of the affected calendar part.
	 */
	public void fireChange(Date firstChangedDate, Date lastChangedDate) {
		CalendarChangeEvent cce=new CalendarChangeEvent(
				this,firstChangedDate,lastChangedDate);
		// Notifies from a copied array. A listener may add or remove listeners during the
		// callback, and the lock is not held while listeners run.
		for (CalendarModelListener listener : getListeners()) {
			listener.calendarChanged(cce);
		}
	}
}
