package com.lanrerel.calendar;

import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

/**
 * The alert timer schedules alerts for their execution time and
 * invokes the registered alert handlers when an alert becomes 
 * active or when it is acknowledged. This class can be used to 
 * asynchronously handle alarms when they become active.
 * <p>
 * Note: This implementation does not provide automatic purging 
 * of expired alert timers.
 */
public class AlertTimer {
	static AlertTimer alertTimer=null;
	/**
	 * Daemon thread, so pending alerts do not keep the JVM alive.
	 */
	private Timer timer=new Timer("AlertTimer",true);
	private Vector<AlertHandler> handler=new Vector<AlertHandler>();
	
	private AlertTimer() {}
	
	static synchronized public AlertTimer getAlertTimer() {
		if(alertTimer==null) {
			alertTimer=new AlertTimer();
		}
		
		return alertTimer;
	}

	public int purge() {
		return timer.purge();
	}
	
	public void cancel() {
		// A cancelled Timer rejects new tasks with IllegalStateException. This singleton never
		// replaces its Timer, so no alert can be scheduled afterwards.
		timer.cancel();
	}
	
	public List<AlertHandler> getAlertHandler() {
		// Read-only view backed by the live list, not a copy.
		return Collections.unmodifiableList(handler);
	}
	
	public boolean removeAlertHandler(AlertHandler ah) {
		return handler.remove(ah);
	}
	
	public void addAlertHandler(AlertHandler ah) {
		handler.addElement(ah);
	}
	
	public void scheduleAlert(final Alert alert) {
		// don't schedule acknowledged alerts
		if(alert.isAcknowledged()) {
			return;
		}
		// invoke all registered handlers when the alert timer expires
		TimerTask task=new TimerTask() {
			@Override
			public void run() {
				// execute alert for all registered handlers
				for(AlertHandler ah: handler.toArray(new AlertHandler[0])) {
					ah.processAlert(alert);
				}
			}
		};
		// schedule the alert task for the alert execution time
		timer.schedule(task,alert.getExecutionTime());
	}
	
	protected void alertAcknowledged(Alert alert) {
		for(AlertHandler ah: handler.toArray(new AlertHandler[0])) {
			ah.alertAcknowledged(alert);
		}
	}
}
