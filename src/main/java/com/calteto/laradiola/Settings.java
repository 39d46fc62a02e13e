/*
 * Keeps the user's choices as one Serializable object, with a getter and a setter for each field
 * except launchPending, which has only a setter.
 */
package com.calteto.laradiola;

import com.calteto.laradiola.free.R;

import java.io.Serializable;

/**
 * User settings, saved whole by RadioUtils.saveSettings. The defaults match an entry of the
 * options arrays.
 */
public class Settings implements Serializable {
	/**
	 * An explicit value stops serialization from deriving an id from the class shape. Changing it
	 * makes settings saved earlier unreadable.
	 */
	private static final long serialVersionUID = 1L;

	/** A drawable id from RadioUtils.themeBackgrounds. */
	int background = R.drawable.backgroundgradientblue;
	String signature = "";
	/** Seconds between two message fetches. */
	int refreshRate = 30;
	/**
	 * While false, MessageStore fetches no messages at all.
	 */
	boolean receiveUserMessages = true;
	boolean sleepActive = false;
	int sleepMinutes = 30;
	boolean pulseEnabled = true;
	boolean launchPending = true;

	public int getBackground() {
		return background;
	}

	public void setBackground(int background) {
		this.background = background;
	}

	public String getSignature() {
		return signature;
	}

	public void setSignature(String signature) {
		this.signature = signature;
	}

	public int getRefreshRate() {
		return refreshRate;
	}

	public void setRefreshRate(int refreshRate) {
		this.refreshRate = refreshRate;
	}

	public boolean isReceiveUserMessages() {
		return receiveUserMessages;
	}

	public void setReceiveUserMessages(boolean receiveUserMessages) {
		this.receiveUserMessages = receiveUserMessages;
	}

	public boolean isSleepActive() {
		return sleepActive;
	}

	public void setSleepActive(boolean sleepActive) {
		this.sleepActive = sleepActive;
	}

	public int getSleepMinutes() {
		return sleepMinutes;
	}

	public void setSleepMinutes(int sleepMinutes) {
		this.sleepMinutes = sleepMinutes;
	}

	public boolean isPulseEnabled() {
		return pulseEnabled;
	}

	public void setPulseEnabled(boolean pulseEnabled) {
		this.pulseEnabled = pulseEnabled;
	}

	public void setLaunchPending(boolean launchPending) {
		this.launchPending = launchPending;
	}
}
