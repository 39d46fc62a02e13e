package com.calteto.laradiola;

import android.os.Handler;
import android.os.SystemClock;

/**
 * Counts down on the given handler's thread and, when the time is up, sends that handler a
 * message whose "message" is "sleepnow".
 */
public class SleepTimer implements Runnable {

	private Handler handler;
	private int minutes = 0;
	/**
	 * SystemClock.uptimeMillis() at which the timer fires, or 0 when no timer is set.
	 */
	private long endTime = 0;

	public SleepTimer(Handler handler) {
		this.handler = handler;
	}

	/**
	 * A timer already set is replaced.
	 */
	public void startTimer(int minutes) {
		cancel();
		this.minutes = minutes;
		endTime = SystemClock.uptimeMillis() + minutes * 60000L;
		handler.postDelayed(this, minutes * 60000L);
	}

	public void cancel() {
		handler.removeCallbacks(this);
		minutes = 0;
		endTime = 0;
	}

	public boolean isTimerSet() {
		return endTime != 0;
	}

	public int getMinutes() {
		return minutes;
	}

	/**
	 * Rounded up, so a timer just started reports its full minutes; 0 when no timer is set.
	 */
	public int getRemainingMinutes() {
		if (!isTimerSet())
			return 0;
		return (int) ((endTime - SystemClock.uptimeMillis() + 59999) / 60000);
	}

	/**
	 * False stops the timer without a message; true leaves it as it is.
	 */
	public void setRunning(boolean running) {
		if (!running)
			cancel();
	}

	@Override
	public void run() {
		minutes = 0;
		endTime = 0;
		RadioUtils.notifyHandler(handler, "message", "sleepnow");
	}
}
