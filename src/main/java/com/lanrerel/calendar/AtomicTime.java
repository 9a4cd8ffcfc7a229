package com.lanrerel.calendar;

import com.lanrerel.util.Misc;
import com.lanrerel.util.logging.Level;
import com.lanrerel.util.logging.Logger;

import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.Timer;
import java.util.TimerTask;

/**
 * This class provides access to a remote time server.
 * <p>
 * It will periodically query the remote server and adjust a delta correction value. The
 * process of adjusting the server clock is done continuously in order to cope with 
 * deviations of the local processor clock.
 *  
 * @see TimeProtocolClient
 */
@Deprecated
public class AtomicTime implements TimeSystem {
	private final TimeProtocolClient ac=new TimeProtocolClient();
	/**
	 * Insertion order is kept and duplicates are dropped. The client's current server comes first,
	 * then the known list.
	 */
	private final LinkedHashSet<String> list=new LinkedHashSet<String>();
	private long updateIntervalMillis;
	private Timer timer=null;
	private final Logger logger;
	private boolean inProgress=false;
	
	/**
	 * Creates the remote time server with a  update interval
	 * of 12 hours and activates it instantly.
	 */
	public AtomicTime() {
		this(true);
	}
	
	/**
	 * Creates the remote time server with an  update interval
	 * of 12 hours and optionally activates it instantly.
	 * <p>
	 * Note: A new Logger is used for logging.
	 * 
	 * @param activateNow should the remote be access immediately
	 *        after it has been created.
	 */
	public AtomicTime(boolean activateNow) {
		// 1000l*60*60*12 is 43_200_000 ms, twelve hours.
		this(activateNow,1000l*60*60*12);
	}
	
	/**
	 * Creates the remote time server with the desired update interval
	 * and optionally activates it instantly.
	 * <p>
	 * Note: A new Logger is used for logging.
	 * 
	 * @param activateNow should the remote be access immediately after it
	 * 	      has been created.
	 * @param updateIntervalMillis the desired update interval in millis
	 * @throws IllegalArgumentException if the update interval is less than 5 min.
	 */
	public AtomicTime(boolean activateNow,long updateIntervalMillis) 
			throws IllegalArgumentException {
		this(activateNow,updateIntervalMillis,null);
	}
	
	/**
	 * Creates the remote time server with the desired update interval and with
	 * the given Logger for logging. The method also optionally activates 
	 * the server instantly after it has been created and it can fail when the 
	 * update interval is less than five minutes. 
	 * 
	 * @param activateNow should the remote be access immediately after it
	 * 	      has been created.
	 * @param updateIntervalMillis the desired update interval in millis
	 * @param logger the Logger to use for logging or null if a new Logger should be used.
	 * @throws IllegalArgumentException if the update interval is less than 5 min.
	 */
	public AtomicTime(boolean activateNow,long updateIntervalMillis, Logger logger) throws IllegalArgumentException {
		this.logger=logger==null?new Logger():logger;
		// Runs before any timer exists, so here only the five minute lower bound can make
		// construction fail.
		setUpdateIntervalMillis(updateIntervalMillis);
		list.add(ac.getServer());
		for(String s: TimeProtocolClient.getKnownServerList()) {
			list.add(s);
		}
		if(activateNow) {
			activate();
		}
	}
	
	/**
	 * Determines if this remote time server is activated and active.
	 * 
	 * @return true if the server is active and updates the local time
	 */
	synchronized public boolean isActivated() {
		return timer!=null;
	}
	
	/**
	 * Returns the time interval that has been set with the
	 * setUpdateIntervalMillis() method.
	 * 
	 * @return the set interval in milliseconds
	 */
	public long getUpdateIntervalMillis() {
		return updateIntervalMillis;
	}
	
	/**
	 * Sets the currently use time interval for updating 
	 * the time delta against to the remote server.
	 * <p>
	 * Note: This method fails if the time interval is less 
	 * than 5 minutes or if the time server has already been 
	 * activated with the activate() method.
	 * 
	 * @param millis the update interval in milliseconds
	 * @throws IllegalArgumentException if the time interval is not accepted.
	 * @throws IllegalStateException if the remote time server is already activated.
	 * @see #activate()
	 * @see #deactivate()
	 */
	public void setUpdateIntervalMillis(long millis) 
			throws IllegalStateException, IllegalArgumentException  {
		if(isActivated()) {
			throw new IllegalStateException("atomic time is currently activated");
		} else if(millis<1000*60*5) {
			throw new IllegalArgumentException("interval must be more than 5 minutes");
		}
		
		this.updateIntervalMillis=millis;
	}
	
	/**
	 * Activates the remote atomic clock. The system will automatically start 
	 * querying the clock and adjust the delta value in regular intervals.
	 * 
	 * @see #deactivate()
	 * @see #setUpdateIntervalMillis(long)
	 */
	synchronized public void activate() {
		if(timer!=null) {
			// already activated
			return;
		}
		// do activation
		timer=new Timer("AtomicTimeTimerDaemon",true);
		TimerTask task=new TimerTask() {
			@Override
			public void run() {
				runUpdate();
			}
		};
		// schedule the delta update task for execution
		timer.schedule(task,0,updateIntervalMillis);
	}
	
	/**
	 * Stops the remote atomic clock and thus the delta update
	 * service. You can reactivate the atomic clock at a later 
	 * time with the activate() method.
	 * 
	 * @see #activate()
	 * @see #setUpdateIntervalMillis(long)
	 */
	synchronized public void deactivate() {
		if(timer==null) {
			return;
		}
		
		timer.cancel();
		// A cancelled Timer cannot be reused. Clearing it makes isActivated false and lets
		// activate create a new one.
		timer=null;
	}
	
	@Override
	protected void finalize() {
		deactivate();
	}

	@Override
	public long currentTimeMillis() {
		return ac.currentTimeMillis();
	}
	/**
	 * Returns the remote clock that is used to contact the remote 
	 * time server.
	 * 
	 * @return the underlying atomic client for communication with the server
	 */
	public TimeProtocolClient getAtomicClock() {
		return ac;
	}
	
	public Logger getLogger() {
		return logger;
	}
	
	/* ================================================================ */
	/*                    T I M E   U P D A T E   S Y S T E M           */
	/* ================================================================ */
	
	void runUpdate() {
		synchronized(this) {
			// A run that starts while another is still retrying returns at once instead of
			// queueing a second update.
			if(inProgress) {
				return;
			} else {
				inProgress=true;
			}
		}
		
		boolean done=false;
		// Up to three passes over all servers, each failed pass followed by a 10 s pause. A total
		// failure therefore takes at least 30 s on top of the connection attempts.
		for(int i=0;i<3;i++) {
			// A fresh array is taken on each pass, so servers added or removed during an update
			// count from the next pass.
			for(String s: getServerNames()) {
				try {
					// timer is read without the lock. deactivate stops an update at its next
					// server attempt rather than in the middle of a connection.
					if(timer!=null) {
						ac.setServer(s);
						int delta=ac.adjustDelta();
						done=true;
						logger.log(this,Level.NORMAL,"delta adjusted to: "+delta,s);
						// Leaves only the server loop; the done flag ends the outer pass loop.
						break;
					}
					
					// timer cancelled
					logger.log(this,Level.CONFIG,"timer deactivated");
					// inProgress must be cleared before returning, otherwise every later run after
					// reactivation would be skipped.
					synchronized(this) {
						inProgress=false;
					}
					return;
				} catch (IOException ex) {
					logger.log(this,Level.WARNING,"connection failed",ex,s);
				}
			}
			if(done) {
				break;
			}
			Misc.pause(10*1000);
		}
		
		if(done) {
			logger.log(this,Level.SUCCESS,"atomic clock updated");
		} else {
			logger.log(this,Level.FAILURE,"atomic clock update failed");
		}
		synchronized(this) {
			inProgress=false;
		}
	}
	
	/* ================================================================ */
	/*                 M A N A G E   S E R V E R   L I S T              */
	/* ================================================================ */
	
	synchronized public String[] getServerNames() {
		return list.toArray(new String[list.size()]);
	}
	
	synchronized public boolean addServer(String server) {
		boolean flag=list.add(server);
		if(flag) {
			logger.log(this,Level.CONFIG,"server added: "+server,server);
		}
		
		return flag;
	}
	
	synchronized public boolean removeServer(String server) {
		boolean flag=list.remove(server);
		if(flag) {
			logger.log(this,Level.CONFIG,"server removed: "+server,server);
		}
		
		return flag;
	}
}
