package com.lanrerel.util;

import com.lanrerel.Debug;

import java.util.LinkedList;

/**
 * A thread that runs queued tasks one after the other. Failures of a task are logged and do not
 * stop the worker. {@link #endAfterLast()} lets the thread end once the queue is empty.
 */
public class ThreadWorker extends Thread
{
	private final LinkedList<Runnable> queue = new LinkedList<Runnable>();
	private boolean end = false;
	private boolean busy = false;

	public ThreadWorker()
	{
		super("ThreadWorker");
	}

	public ThreadWorker(String name)
	{
		super(name);
	}

	/**
	 * Queues r to run on this thread.
	 */
	public synchronized void execute(Runnable r)
	{
		queue.add(r);
		notifyAll();
	}

	/**
	 * Queues task to run on this thread.
	 */
	public void runTask(final Task<?> task)
	{
		execute(new Runnable()
		{
			public void run()
			{
				try
				{
					task.runTask();
				}
				catch (Exception ex)
				{
					Debug.logger.log(ex);
				}
			}
		});
	}

	/**
	 * @return true if no task is running or queued
	 */
	public synchronized boolean isIdle()
	{
		return !busy && queue.isEmpty();
	}

	/**
	 * Ends the thread after the tasks queued so far.
	 */
	public synchronized void endAfterLast()
	{
		end = true;
		notifyAll();
	}

	@Override
	public void run()
	{
		while (true)
		{
			Runnable r;
			synchronized (this)
			{
				busy = false;
				while (queue.isEmpty() && !end)
				{
					try
					{
						wait();
					}
					catch (InterruptedException ex)
					{
						return;
					}
				}
				if (queue.isEmpty())
					return;
				r = queue.removeFirst();
				busy = true;
			}
			try
			{
				r.run();
			}
			catch (RuntimeException ex)
			{
				Debug.logger.log(ex);
			}
		}
	}
}
