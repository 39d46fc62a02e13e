package com.calteto.laradiola;

import android.app.Activity;
import android.os.Handler;

import com.calteto.laradiola.free.R;

/**
 * Installs the station database in the background and reports each step to the splash screen's
 * handler: "stepdone" with the status text, "error" with a message, "startapp" when done.
 */
public class SplashLoaderThread extends Thread {
	Handler handler;
	Activity activity;

	public SplashLoaderThread(Handler handler, Activity activity) {
		this.handler = handler;
		this.activity = activity;
	}

	@Override
	public void run() {
		try {
			RadioUtils.notifyHandler(handler, "tag", "stepdone", "content", activity.getString(R.string.splashinstalling));
			RadioUtils.installDatabase(activity);
			RadioUtils.notifyHandler(handler, "tag", "stepdone", "content", activity.getString(R.string.splashloading));
			RadioUtils.notifyHandler(handler, "tag", "startapp", "content", "");
		} catch (Exception e) {
			RadioUtils.notifyHandler(handler, "tag", "error", "content", activity.getString(R.string.dbsevere));
		}
	}
}
