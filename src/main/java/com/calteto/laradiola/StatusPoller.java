package com.calteto.laradiola;

import android.os.Handler;
import android.os.Looper;

/**
 * Preset save mode (M+). While active, the player's preset buttons are flipped every
 * BLINK_MILLIS on the main thread, so they blink. The statics act on the latest poller created.
 */
public class StatusPoller implements Runnable {

	static final int BLINK_MILLIS = 500;

	private static boolean active = false;
	private static StatusPoller current = null;

	private ShowPlayRadio player;
	private Handler handler = new Handler(Looper.getMainLooper());

	public StatusPoller(ShowPlayRadio player) {
		this.player = player;
		current = this;
	}

	/**
	 * True flips the buttons at once and then every BLINK_MILLIS; false stops the flipping.
	 */
	public static void setActive(boolean value) {
		active = value;
		current.handler.removeCallbacks(current);
		if (active)
			current.handler.post(current);
	}

	public static boolean isActive() {
		return active;
	}

	@Override
	public void run() {
		player.updatePresetButtons();
		handler.postDelayed(this, BLINK_MILLIS);
	}
}
