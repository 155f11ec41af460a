/*
 * Keeps an elapsed-time counter that a daemon Timer advances every 10 ms, together with a
 * repeating wake alarm that broadcasts to ClockReceiver. start sets the counter to the given value
 * and restarts both sources. Each update adds the wall-clock gap since the previous update, but
 * only gaps from 0 to under 45 s count, so clock changes and long sleeps are left out. stop
 * cancels the alarm and the timer, and the busy flag keeps schedule and updateElapsed from
 * overlapping.
 */
package ralrarex.android.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.Timer;
import java.util.TimerTask;

import ralrarex.android.ui.IApplication;

public final class ClockTime
{

	protected final class ClockTask extends TimerTask
	{
		@Override
		public final void run()
		{
			updateElapsed();
		}
	}

	/**
	 * On each alarm broadcast, it zeroes remaining and then runs an update.
	 */
	public static class ClockReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			ClockTime clockTime = ClockTime.getInstance();
			clockTime.remaining = 0;
			clockTime.updateElapsed();
		}
	}

	private static ClockTime instance;
	private boolean running;

	private Timer timer;

	private ClockTask task;

	private boolean busy;

	/**
	 * Wall-clock time of the last update; each update measures its gap from here.
	 */
	private long startTime;

	private long delay;

	/**
	 * Counts down, in milliseconds, from 20000 set by schedule and may go below zero; for example,
	 * 5 minus 12 gives -7.
	 */
	private int remaining;

	/**
	 * Holds -1 until start is first called.
	 */
	private long elapsed = -1;

	/**
	 * コンストラクタ
	 */
	protected ClockTime()
	{
		super();
	}

	protected static ClockTime getInstance()
	{
		if (instance == null)
		{
			instance = new ClockTime();
		}
		return instance;
	}

	public static void start(long time)
	{
		getInstance().schedule(time);
	}

	public static long getElapsed()
	{
		return getInstance().elapsed;
	}

	private synchronized void schedule(long time)
	{
		while (this.busy)
		{
			try
			{
				Thread.sleep(0L);
			}
			catch (Exception e)
			{
			}
		}
		this.busy = true;
		try
		{
			this.elapsed = time;

			this.delay = 10;
			// A running timer is cancelled, and the block below starts a new one.
			if (this.running)
			{
				this.timer.cancel();
				this.running = false;
			}
			if (!this.running)
			{
				// Resets the window, creates a daemon timer and a repeating inexact wake alarm every
				// 10000 ms.
				this.remaining = 20000;
				this.startTime = System.currentTimeMillis();
				this.running = true;
				this.timer = new Timer(true);
				// A new task is created on each start because a TimerTask cannot be scheduled
				// twice.
				this.task = new ClockTask();

				IApplication context = IApplication.getInstance();
				AlarmManager alarmManager =
					(AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
				PendingIntent pendingIntent =
					PendingIntent.getBroadcast(context, 0, new Intent(context, ClockReceiver.class), 0);
				alarmManager.setInexactRepeating(
					AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), 10000, pendingIntent);
			}
			// Runs the task first after 10 ms, then every 10 ms after that.
			timer.schedule(this.task, this.delay, this.delay);
			this.running = true;
		}
		finally
		{
			// Clearing busy in finally means an exception cannot leave the updates blocked.
			this.busy = false;
		}
	}

	public static void stop()
	{
		ClockTime clockTime = getInstance();
		if (clockTime.running)
		{
			try
			{
				IApplication context = IApplication.getInstance();
				AlarmManager alarmManager =
					(AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
				PendingIntent pendingIntent =
					PendingIntent.getBroadcast(context, 0, new Intent(context, ClockReceiver.class), 0);
				// The PendingIntent is built the same way as in schedule, so this cancel matches
				// the alarm set there.
				alarmManager.cancel(pendingIntent);

				clockTime.timer.cancel();
				// If cancelling throws first, running stays true.
				clockTime.running = false;
			}
			catch (Exception e)
			{
			}
		}
	}

	private synchronized void updateElapsed()
	{
		// A busy tick is skipped without moving startTime, so the next tick's gap covers both
		// ticks.
		if (!this.busy)
		{
			this.busy = true;
			long currentMillis = System.currentTimeMillis();
			long difference    = currentMillis - this.startTime;
			long threshold     = this.delay;
			// With delay at 10, the threshold is 45000 ms; a 12 ms gap is added, but a 60000 ms or
			// negative gap is dropped, while startTime still moves forward.
			if (this.delay <= 45 * 1000) { threshold = 45 * 1000; }
			if (0 <= difference && difference < threshold)
			{
				this.elapsed += difference;
				if (this.remaining > 0)
				{
					this.remaining -= difference;
				}
			}
			this.startTime = currentMillis;
			this.busy = false;
		}
	}
}
