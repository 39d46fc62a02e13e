package com.calteto.laradiola;

import android.content.Context;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.os.Handler;

/**
 * Watches the system settings so the player's volume bar follows music volume changes made
 * outside the app.
 */
public class VolumeObserver extends ContentObserver {

	private AudioManager audio;
	private ShowPlayRadio player;

	public VolumeObserver(Context context, Handler handler, ShowPlayRadio player) {
		super(handler);
		this.player = player;
		audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
	}

	@Override
	public void onChange(boolean selfChange) {
		super.onChange(selfChange);
		player.volumeBar.setProgress(audio.getStreamVolume(AudioManager.STREAM_MUSIC));
	}
}
