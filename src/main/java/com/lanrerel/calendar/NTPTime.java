/*
 * Keeps a TimeSystem whose readings come from an NTPClient, and refreshes that client's clock
 * delta on a daemon Timer. activate() schedules runUpdate() to run at once and then every
 * updateIntervalMillis; deactivate() cancels the Timer. runUpdate() tries the server names in
 * insertion order, stopping at the first server whose adjustDelta() succeeds. It makes at most
 * three rounds, with a pause of 10 s after each failed round. The server set, the timer and
 * inProgress are all guarded by the instance lock.
 */
package com.lanrerel.calendar;

import com.lanrerel.util.Misc;
import com.lanrerel.util.logging.Level;
import com.lanrerel.util.logging.Logger;

import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.Timer;
import java.util.TimerTask;

/**
 * A TimeSystem whose clock delta is periodically adjusted from a list of
 * NTP servers.
 * 
 */
public class NTPTime implements TimeSystem
{
	private final NTPClient ntpClient;

	/**
	 * Keeps the order in which servers are tried, and ignores duplicate names.
	 */
	private final LinkedHashSet<String> list = new LinkedHashSet<String>();

	/**
	 * Can change only while deactivated, because the Timer takes the period when the task is
	 * scheduled.
	 */
	private long updateIntervalMillis;

	private Timer timer = null;

	private final Logger logger;

	/**
	 * Makes a runUpdate() call that overlaps a running one return at once instead of starting a
	 * second attempt.
	 */
	private boolean inProgress = false;

	public NTPTime()
	{
		this(true);
	}

	public NTPTime(boolean activateNow)
	{
		// The default interval is 12 hours.
		this(activateNow, TimeInterval.HOUR.milliseconds() * 12);
	}

	public NTPTime(boolean activateNow, long updateIntervalMillis)
			throws IllegalArgumentException
	{
		this(activateNow, updateIntervalMillis, null, null);
	}

	public NTPTime(boolean activateNow, long updateIntervalMillis, Logger logger)
			throws IllegalArgumentException
	{
		this(activateNow, updateIntervalMillis, null, logger);
	}

	public NTPTime(boolean activateNow, long updateIntervalMillis,
			NTPClient client) throws IllegalArgumentException
	{
		this(activateNow, updateIntervalMillis, client, null);
	}

	public NTPTime(boolean activateNow, long updateIntervalMillis,
			NTPClient client, Logger logger) throws IllegalArgumentException
	{
		this.ntpClient = client == null ? new NTPClient() : client;
		this.logger = logger == null ? new Logger() : logger;

		// This runs before activate(), so the activation check passes. An interval under 300000 ms
		// makes the constructor throw.
		setUpdateIntervalMillis(updateIntervalMillis);

		// initialize list with the client's server and the default NTP server addresses
		list.add(ntpClient.getServer());
		// A default equal to the client's own server is not added twice.
		for (String s : NTPClient.getDefaultServerList())
			list.add(s);

		if (activateNow)
			activate();
	}

	public synchronized boolean isActivated()
	{
		return timer != null;
	}

	public long getUpdateIntervalMillis()
	{
		return updateIntervalMillis;
	}

	/**
	 * @throws IllegalStateException
	 *           if ntp already active
	 * @throws IllegalArgumentException
	 *           if interval is too small
	 */
	public void setUpdateIntervalMillis(long updateIntervalMillis)
			throws IllegalStateException, IllegalArgumentException
	{
		if (isActivated())
			throw new IllegalStateException("ntp time is currently activated");
		// 300000 ms is 5 minutes; exactly 300000 is accepted.
		if (updateIntervalMillis < 300000)
			throw new IllegalArgumentException(
					"interval must be more than 5 minutes");
		this.updateIntervalMillis = updateIntervalMillis;
	}

	public synchronized void activate()
	{
		if (timer != null)
			return;
		// A new daemon Timer is made for each activation, so it never keeps the JVM alive and a
		// cancelled Timer is not reused.
		timer = new Timer("NTPTimeTimerDaemon", true);
		TimerTask task = new TimerTask() {
			@Override
			public void run()
			{
				NTPTime.this.runUpdate();
			}
		};
		// The delay of 0 makes the first update run right away on the timer thread.
		timer.schedule(task, 0, updateIntervalMillis);
	}

	public synchronized void deactivate()
	{
		if (timer == null)
			return;
		// A run already in progress continues, but it sees timer == null before its next server
		// attempt and returns.
		timer.cancel();
		timer = null;
	}

	@Override
	protected void finalize()
	{
		deactivate();
	}

	@Override
	public long currentTimeMillis()
	{
		// The reading reflects whatever delta the last successful update set in the client.
		return ntpClient.currentTimeMillis();
	}

	public NTPClient getNtpClient()
	{
		return ntpClient;
	}

	public Logger getLogger()
	{
		return logger;
	}

	// ---------------------------------------------------------------

	void runUpdate()
	{
		synchronized (this)
		{
			if (inProgress)
				return;
			inProgress = true;
		}

		boolean done = false;
		// With three servers that all fail, there are 9 attempts in all and 30 s of pauses, since
		// the pause follows the third failed round too.
		for (int i = 0; i < 3 && !done; i++)
		{
			// A fresh array copy is taken for each round, so servers added or removed during a run
			// take effect in the next round.
			for (String s : getServerNames())
				try
				{
					if (timer == null)
					{
						logger.log(this, Level.CONFIG, "timer deactivated");
						synchronized (this)
						{
							inProgress = false;
						}
						return;
					}
					// This changes the client's server for good, so after a run the client points
					// at the last server tried.
					ntpClient.setServer(s);
					long delta = ntpClient.adjustDelta();
					done = true;
					logger.log(this, Level.NORMAL,
							"clock delta adjusted to: " + delta, s);
					// Leaves this round; done then stops the outer loop.
					break;
				}
				catch (IOException ex)
				{
					logger.log(this, Level.WARNING, "connection failed", ex, s);
				}
			// wait before the next round over all servers
			if (!done)
			{
				Misc.pause(10000);
			}
		}

		if (done)
		{
			logger.log(this, Level.SUCCESS, "clock updated");
		}
		else
		{
			logger.log(this, Level.FAILURE, "clock update failed");
		}
		synchronized (this)
		{
			// Cleared under the lock so that the next scheduled run can start.
			inProgress = false;
		}
	}

	// ---------------------------------------------------------------
	// * new methods to supply synchronized method access
	// ---------------------------------------------------------------

	public synchronized String[] getServerNames()
	{
		// Returns a copy made under the lock, which callers can iterate without holding it.
		return list.toArray(new String[list.size()]);
	}

	public synchronized boolean addServer(String server)
	{
		// Returns false and logs nothing if the name was already present.
		boolean flag = list.add(server);
		if (flag)
			logger.log(this, Level.CONFIG, "server added: " + server, server);
		return flag;
	}

	public synchronized boolean removeServer(String server)
	{
		boolean flag = list.remove(server);
		if (flag)
			logger.log(this, Level.CONFIG, "server removed: " + server, server);
		return flag;
	}
}
