package com.lanrerel.calendar;

/**
 * An alert handler receives alerts. It is used when the alert timer
 * expires or when an alert has been acknowledged.
 * 
 * @see AlertTimer#addAlertHandler(AlertHandler)
 * @see AlertTimer#removeAlertHandler(AlertHandler)
 */
public interface AlertHandler {
	/**
	 * Invoked when the execution time of a scheduled alert is reached.
	 * 
	 * @param alert the alert whose execution time has been reached
	 * @see Alert#isAcknowledged()
	 */
	void processAlert(Alert alert);
	
	/**
	 * Invoked when an alert has been acknowledged.
	 * 
	 * @see Alert#acknowledge()
	 * @param alert the alert that has been acknowledged
	 */
	void alertAcknowledged(Alert alert);
}
