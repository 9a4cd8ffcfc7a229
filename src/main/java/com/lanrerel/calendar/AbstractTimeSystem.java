package com.lanrerel.calendar;

import com.lanrerel.util.logging.Level;
import com.lanrerel.util.logging.Logger;

import java.io.IOException;
import java.util.TimerTask;

public abstract class AbstractTimeSystem implements TimeSystem {
	/**
	 * Volatile so currentTimeMillis can read the latest delta without taking the lock that
	 * adjustDelta holds.
	 */
	private volatile long delta=0;
	private volatile long lastDeltaCheck=0;
	private volatile long lastRoundTripDelay=-1;
	
	@Override
	public long currentTimeMillis() {
		// delta is how far the local clock runs ahead of the time source. Local 10_000 ms with
		// delta 250 gives 9_750 ms.
		return System.currentTimeMillis()-delta;
	}

	/**
	 * Contacts the time source on every call, so it blocks for a full round trip. On failure it
	 * throws and leaves the delta unchanged.
	 */
	public long adjustedTimeMills() throws IOException {
		adjustDelta();
		return currentTimeMillis();
	}
	
	/**
	 * Requests the current time from the time source in order to 
	 * compute the delta between two clocks.
	 * 
	 * @return the delta to the remote time source
	 * @throws IOException if the connection fails
	 */
	abstract protected long aquireDelta() throws IOException;
	
	/**
	 * Returns the current time delta difference in milliseconds.
	 *  
	 * @return the difference between the system time and this server 
	 */
	public long getDelta() {
		return delta;
	}
	
	protected void setDelta(long delta) {
		this.delta=delta;
	}
	
	/**
	 * Returns the time at which the delta of this server was 
	 * last adjusted. 
	 * 
	 * @return the time in milliseconds since 1/1/1970, or 0 if
	 *         no delta adjustment has taken place so far.
	 */
	public long getLastDeltaAdjustmentTime() {
		return lastDeltaCheck;
	}

	/**
	 * Returns the last round trip delay in milliseconds.
	 * 
	 * This is the time the last delta adjustment took, or the
	 * value that has been set with the setLastRoundTripDelay() 
	 * method.
	 * 
	 * @return the last measured or estimated round trip delay to 
	 *         the server in milliseconds or -1 if this value 
	 *         has not been supplied.
	 */
	public long getLastRoundTripDelay() {
		return lastRoundTripDelay;
	}
	
	/**
	 * Sets the estimated round trip delay in milliseconds to this 
	 * server.
	 * 
	 * @param lastRoundTripDelay the estimated round trip delay to 
	 *        the server in milliseconds or -1 if no reasonable 
	 *        estimation can be made.
	 */
	synchronized public void setLastRoundTripDelay(
			long lastRoundTripDelay) {
		this.lastRoundTripDelay=lastRoundTripDelay;
	}
	
	/**
	 * Acquires the current delta from the time source and stores it
	 * together with the adjustment time and the round trip delay.
	 * 
	 * @return the new delta in milliseconds for this server 
	 * @throws IOException if the connection to the server fails
	 */
	synchronized public long adjustDelta() throws IOException {
		long timestamp=System.currentTimeMillis();
		// If aquireDelta throws, delta, the adjustment time and the round trip delay all keep
		// their previous values.
		long d=aquireDelta();
		this.delta=d;
		lastDeltaCheck=System.currentTimeMillis();
		// The round trip is the wall time spent in aquireDelta. Started at 1_000 and finished at
		// 1_180 gives 180 ms.
		lastRoundTripDelay=lastDeltaCheck-timestamp;
		return d;
	}
	
	/**
	 * Creates a TimerTask which adjusts the delta between this 
	 * clock and the server each time it is run.
	 * 
	 * @param logger the logger for status and error logging or null 
	 *        if nothing should be reported
	 * @return the TimerTask that checks the delta
	 */
	public TimerTask createTimerTask(Logger logger) {
		return new TimerTask() {
			@Override
			public void run() {
				try {
					// Only IOException is caught here. A runtime exception from adjustDelta or the
					// logger would end the Timer thread running this task and all its other tasks.
					long d=adjustDelta();
					if(logger!=null) {
						logger.log(AbstractTimeSystem.this,
								Level.NORMAL,"delta adjusted to: "+d);
					}
				} catch(IOException ex) {
					if(logger!=null) {
						logger.log(AbstractTimeSystem.this,ex);
					}
				}
			}
		};
	}
}
