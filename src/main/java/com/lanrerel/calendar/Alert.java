package com.lanrerel.calendar;

import com.lanrerel.util.Enabled;

import java.io.Serializable;
import java.util.Date;

/**
 * An alert belongs to a calendar entry and is scheduled to be executed on 
 * the specified date, which can happen precisely on the calendar entry time
 * or with a certain offset before the actual entry is taking place.
 */
public class Alert implements Serializable,Enabled {
	private static final long serialVersionUID = -5214465668090540169L;
	
	/**
	 * All alerts share the process-wide AlertTimer, so acknowledgements always reach its
	 * registered handlers.
	 */
	static AlertTimer alertTimer=AlertTimer.getAlertTimer();
	private CalendarEntry ce;
	private String alertMessage;
	private Date executionTime;
	private boolean active;
	private boolean acknowledged=false;

	/**
	 * Allocation an alert for the given calendar entry with a message and an
	 * execution time for the alert message which must not be null. The alert
	 * will be active at creation time, but may be deactivated with the
	 * setEnabled(boolean) method.
	 * 
	 * @param ce the calendar entry to which this alert belongs
	 * @param alertMessage the message that must be prompted to the user
	 * @param executionTime the date on which the alert should be transmitted to the user
	 * @throws NullPointerException if executionTime or ce is null
	 * @see #setEnabled(boolean)
	 */
	public Alert(CalendarEntry ce,String alertMessage,Date executionTime) {
		// executionTime is checked first, so with both arguments null the message names
		// executionTime.
		if(executionTime==null) {
			throw new NullPointerException("executionTime must not be null");
		} else if(ce==null) {
			throw new NullPointerException("CalendarEntry must not be null");
		}
		
		this.ce=ce;
		this.alertMessage=alertMessage;
		// Stored as given, without a copy.
		this.executionTime=executionTime;
		this.active=true;
	}
	
	/**
	 * Returns true if this alert is enabled.
	 * 
	 * @see #setEnabled(boolean)
	 */
	@Override
	public boolean isEnabled() {
		return active;
	}
	
	/**
	 * Activates or deactivates the alert.
	 * 
	 * @param flag true if the alert should be enabled and false if it should be disabled
	 */
	@Override
	public void setEnabled(boolean flag) {
		this.active=flag;
	}

	/**
	 * Returns the calendar entry to which this alert belongs to.
	 * 
	 * @return the calendar entry to which this alert belongs to
	 */
	public CalendarEntry getCalendarEntry() {
		return ce;
	}
	
	/**
	 * Returns the message that will accompany this alert when the
	 * alert is executed.
	 *  
	 * @return the message that will accompany this alert
	 */
	public String getAlertMessage() {
		return alertMessage;
	}
	
	/**
	 * Returns the date on which this alert is executed at the earliest. 
	 *  
	 * @return the scheduled execution time of the alert
	 */
	public Date getExecutionTime() {
		return executionTime;
	}
	
	/**
	 * Returns true if this alert has been acknowledged so far.
	 * 
	 * @return true if this alert has been acknowledged
	 */
	public boolean isAcknowledged() {
		return acknowledged;
	}
	
	/**
	 * Confirms the execution of the alert in the alert timer.
	 */
	public void acknowledge() {
		// Handlers are told about an acknowledgement only on the first call; later calls return at
		// once.
		if(acknowledged) {
			return;
		}
		acknowledged=true;
		alertTimer.alertAcknowledged(this);
	}
	
	/**
	 * The hash code of the alert is assigned by its execution 
	 * time and it is stable as long as this time does not change.
	 * 
	 * @see Date#hashCode()
	 */
	@Override
	public int hashCode() {
		// Only the execution time feeds the hash, which stays consistent with equals because equal
		// alerts share that time. The Date is held by reference, so mutating it changes the hash
		// of an alert already in a hash set.
		return executionTime.hashCode();
	}
	
	/**
	 * Two alert objects are the same if the have the same execution
	 * time and if their calendar entries are the same.
	 * 
	 * @see Date#equals(Object)
	 * @see CalendarEntry#equals(Object)
	 */
	@Override
	public boolean equals(Object obj) {
		if(!(obj instanceof Alert)) {
			return false;
		} else if(!executionTime.equals(((Alert)obj).executionTime)) {
			return false;
		}

		// Message, enabled flag and acknowledgement are not compared. Two alerts for the same
		// entry and time are equal regardless of them.
		return ce.equals(((Alert)obj).ce);
	}
}
