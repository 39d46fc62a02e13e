package com.calteto.laradiola;

import android.app.Activity;

import com.squareup.okhttp.Request;

/**
 * Tells the server that a station failed to load, so its address can be checked. A failed report
 * is dropped.
 */
public class StationReporter extends Thread {
	int channelId;

	public StationReporter(Activity activity, int channelId) {
		this.channelId = channelId;
	}

	@Override
	public void run() {
		try {
			Request request = new Request.Builder().url(RadioUtils.pingUrl + "?channel=" + channelId).build();
			HttpClientHolder.getClient().newCall(request).execute().body().close();
		} catch (Exception e) {
		}
	}
}
