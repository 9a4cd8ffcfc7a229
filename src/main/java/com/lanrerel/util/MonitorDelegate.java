/*
 * Keeps Monitor's state and mirrors each change into a Swing progress dialog; a cancel in the
 * dialog counts as disabling the monitor.
 */
package com.lanrerel.util;

import javax.swing.ProgressMonitor;
import javax.swing.SwingUtilities;

/**
 * A Monitor that shows its progress in a Swing {@link ProgressMonitor}; cancelling the progress
 * dialog disables it.
 */
public class MonitorDelegate extends Monitor
{
	private final ProgressMonitor pmon;

	public MonitorDelegate(ProgressMonitor pmon)
	{
		this.pmon = pmon;
	}

	/**
	 * Runs the update at once on the event dispatch thread and queues it there from any other
	 * thread.
	 */
	private void show(Runnable r)
	{
		if (SwingUtilities.isEventDispatchThread())
			r.run();
		else
			SwingUtilities.invokeLater(r);
	}

	@Override
	public synchronized void setMin(final int min)
	{
		super.setMin(min);
		show(() -> pmon.setMinimum(min));
	}

	@Override
	public synchronized void setMax(final int max)
	{
		super.setMax(max);
		show(() -> pmon.setMaximum(max));
	}

	@Override
	public synchronized void setNumber(final int number)
	{
		super.setNumber(number);
		show(() -> pmon.setProgress(number));
	}

	@Override
	public synchronized void setMessage(final String message)
	{
		super.setMessage(message);
		show(() -> pmon.setNote(message));
	}

	@Override
	public synchronized void done()
	{
		super.done();
		show(() -> pmon.close());
	}

	@Override
	public boolean disabled()
	{
		return super.disabled() || pmon.isCanceled();
	}

	/**
	 * Redefined from disabled() so that a cancelled dialog also makes enabled() false; the enabled
	 * flag itself stays set.
	 */
	@Override
	public boolean enabled()
	{
		return !disabled();
	}
}
