package com.calteto.laradiola;

import android.media.MediaPlayer;

/**
 * Holds the one MediaPlayer of the app. The player counts as playing only after markPrepared,
 * and reset or release clears that mark.
 */
public class PlayerHolder {

	private static MediaPlayer player = null;
	private static boolean prepared = false;

	public static MediaPlayer getOrCreatePlayer() {
		if (player == null)
			player = new MediaPlayer();
		return player;
	}

	/**
	 * Null when no player has been created or the last one was released.
	 */
	public static MediaPlayer getActivePlayer() {
		return player;
	}

	/**
	 * Puts the player back in its idle state, ready for a new data source.
	 */
	public static void resetPlayer() {
		prepared = false;
		if (player != null)
			player.reset();
	}

	public static void releasePlayer() {
		prepared = false;
		if (player != null) {
			player.release();
			player = null;
		}
	}

	public static void markPrepared() {
		prepared = true;
	}

	public static boolean isPlaying() {
		return prepared && player != null && player.isPlaying();
	}
}
