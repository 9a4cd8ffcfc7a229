package com.lanrerel.util;

/**
 * Follows the progress of a task (a number between a minimum and a maximum and a message) and
 * lets it be cancelled: a task checks {@link #disabled()} and stops when it is true. An optional
 * Runnable set with {@link #setTask(Runnable)} is run on {@link #runTask()}, for example to show
 * the progress.
 */
public class Monitor
{
	private int min = 0;
	private int max = 0;
	private int number = 0;
	private String message = null;
	private volatile boolean enabled = true;
	private boolean done = false;
	private Runnable task = null;

	public synchronized int getMin()
	{
		return min;
	}

	public synchronized void setMin(int min)
	{
		this.min = min;
	}

	public synchronized int getMax()
	{
		return max;
	}

	public synchronized void setMax(int max)
	{
		this.max = max;
	}

	public synchronized int getNumber()
	{
		return number;
	}

	public synchronized void setNumber(int number)
	{
		this.number = number;
	}

	public synchronized void increment()
	{
		setNumber(getNumber() + 1);
	}

	public synchronized String getMessage()
	{
		return message;
	}

	public synchronized void setMessage(String message)
	{
		this.message = message;
	}

	/**
	 * Marks the task finished; the number is set to the maximum.
	 */
	public synchronized void done()
	{
		done = true;
		setNumber(getMax());
	}

	public synchronized boolean isDone()
	{
		return done;
	}

	/**
	 * Asks the monitored task to stop.
	 */
	public void disable()
	{
		enabled = false;
	}

	public void enable()
	{
		enabled = true;
	}

	public boolean enabled()
	{
		return enabled;
	}

	public boolean disabled()
	{
		return !enabled;
	}

	/**
	 * Resets progress, message and the done flag; enables the monitor again.
	 */
	public synchronized void reInitialize()
	{
		min = 0;
		max = 0;
		number = 0;
		message = null;
		done = false;
		enabled = true;
	}

	public synchronized void setTask(Runnable task)
	{
		this.task = task;
	}

	/**
	 * Runs the task set with {@link #setTask(Runnable)}, if any.
	 */
	public void runTask()
	{
		Runnable r;
		synchronized (this)
		{
			r = task;
		}
		if (r != null)
			r.run();
	}
}
