package com.ralrodex.admanager;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;

/**
 * Base of every screen that hosts ads. The house network's interstitial and banner are pages
 * from the ad server; the AdMob ids are kept for that network's SDK, which is not part of this
 * build. No ads are shown once AdManager reports the app as activated (free mode, the pro
 * edition).
 */
public abstract class InterstitialListener extends Activity {
	String[] admobBanners;
	String[] admobInterstitials;
	String houseInterstitialId = null;
	String houseBannerId = null;
	int adContainerId = 0;
	/** Colour the ad screens paint their window with. */
	protected int style = Color.BLACK;

	/**
	 * Runs when the interstitial closes, or at once when none is shown, so the screen can
	 * complete its exit.
	 */
	public abstract void onInterstitialClosed();

	public void setAdmobBanners(String[] ids) {
		admobBanners = ids;
	}

	public void setAdmobInterstitials(String[] ids) {
		admobInterstitials = ids;
	}

	public void setHouseInterstitialId(String id) {
		houseInterstitialId = id;
	}

	public void setHouseBannerId(String id) {
		houseBannerId = id;
	}

	public void setAdContainer(int viewId) {
		adContainerId = viewId;
	}

	static String housePageUrl(String id) {
		return AdManager.appsPageUrl + "?appcode=" + AdManager.appCode + "&id=" + id;
	}

	/**
	 * Shows the house banner page in the ad container.
	 */
	public void loadBanner() {
		ViewGroup container = (ViewGroup) findViewById(adContainerId);
		if (container == null || houseBannerId == null || AdManager.isActivated())
			return;
		WebView banner = new WebView(this);
		banner.loadUrl(housePageUrl(houseBannerId));
		container.addView(banner, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				(int) (50 * getResources().getDisplayMetrics().density)));
	}

	/**
	 * The house interstitial loads its page when it is shown, so nothing is fetched ahead.
	 */
	public void loadInterstitial() {
	}

	public void showInterstitial() {
		if (houseInterstitialId != null && !AdManager.isActivated() && AdManager.isOnline(this))
			AdManager.showInterstitial(this, housePageUrl(houseInterstitialId));
		else
			onInterstitialClosed();
	}

	public void applyStyle(int style) {
		getWindow().setBackgroundDrawable(new ColorDrawable(style));
	}
}
