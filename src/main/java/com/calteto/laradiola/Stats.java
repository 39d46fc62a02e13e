/*
 * Keeps the launch count and whether the user rated the app, as one Serializable object.
 */
package com.calteto.laradiola;

import java.io.Serializable;

/**
 * Usage figures, saved whole by RadioUtils.saveStats.
 */
public class Stats implements Serializable {
	/**
	 * An explicit value keeps stats saved earlier readable after compatible changes.
	 */
	private static final long serialVersionUID = 1L;

	int launchCount = 0;
	boolean rated = false;

	public int getLaunchCount() {
		return launchCount;
	}

	public void setLaunchCount(int launchCount) {
		this.launchCount = launchCount;
	}

	public boolean isRated() {
		return rated;
	}

	public void setRated(boolean rated) {
		this.rated = rated;
	}
}
