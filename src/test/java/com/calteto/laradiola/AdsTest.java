/*
 * Checks the free app's advertising in Robolectric: the interstitial shown when the about screen
 * is left, the house banner on the player, the app wall reached on exit, the launch call to the ad
 * server, and free mode. Each test starts the app through the harness's launch and then drives
 * screens by clicks and back presses. open builds each next screen from the last started intent.
 * AdManager's free mode is static, so the @After switches it off again for the following tests.
 */
package com.calteto.laradiola;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.calteto.laradiola.free.R;
import com.ralrodex.admanager.AdManager;
import com.ralrodex.admanager.HttpInterstitialDialog;
import com.ralrodex.admanager.ShowAppWall;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class AdsTest extends AppHarness {

	@After
	public void adsOn() {
		AdManager.setFreeMode(false);
	}

	@Test
	public void aboutShowsVersionAndLeavesThroughTheInterstitialWithStatsSaved() throws Exception {
		launch();
		// The about screen's exit path is checked for a user whose stats say they have rated the
		// app.
		RadioUtils.stats.setRated(true);
		player.findViewById(R.id.ulcorner).performClick();
		ShowAboutBox about = open(ShowAboutBox.class);
		assertEquals("Version 1.0", ((TextView) about.findViewById(R.id.lab5)).getText().toString());

		about.onBackPressed();
		Dialog interstitial = latestDialog();
		assertTrue(interstitial instanceof HttpInterstitialDialog && interstitial.isShowing());
		WebView page = (WebView) interstitial.findViewById(R.id.browser);
		assertEquals(AdManager.appsPageUrl + "?appcode=laradiola&id=interstitial", shadowOf(page).getLastLoadedUrl());
		assertFalse(about.isFinishing());
		interstitial.findViewById(R.id.close).performClick();
		assertTrue(about.isFinishing());
		// Leaving through the interstitial writes stats.dat to the app's private files directory.
		assertTrue(about.getFileStreamPath("stats.dat").exists());
	}

	@Test
	public void playerShowsTheHouseBannerAndExitOfARatedUserReachesTheAppWall() throws Exception {
		launch();
		ViewGroup container = (ViewGroup) player.findViewById(R.id.adContainer1);
		// The banner is the first child of adContainer1. It loads appsPageUrl with id=banner,
		// where the interstitial uses id=interstitial.
		assertEquals(AdManager.appsPageUrl + "?appcode=laradiola&id=banner", shadowOf((WebView) container.getChildAt(0)).getLastLoadedUrl());

		// ShowAppWall's package-private static "loaded" is read by reflection. waitFor idles the
		// main looper until it is neither null nor false, trying up to 500 times with a 20 ms
		// sleep between tries.
		waitFor(() -> adManagerField(ShowAppWall.class, "loaded").get(null));
		RadioUtils.stats.setRated(true);
		player.onBackPressed();
		latestDialog().findViewById(R.id.confirmyes).performClick();
		assertTrue(player.isFinishing());
		ShowAppWall wall = open(ShowAppWall.class);
		WebView page = wall.findViewById(R.id.appwallbrowser);
		assertEquals(AdManager.appsPageUrl, shadowOf(page).getLastLoadedUrl());
		// A store link on a device without a store app is dropped.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		// Returning true means the WebView does not load the market link itself.
		assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "market://details?id=com.example"));
		wall.findViewById(R.id.backfromappwall).performClick();
		assertTrue(wall.isFinishing());
	}

	@Test
	public void launchIsRegisteredWithTheAdServer() throws Exception {
		final List<String> calls = new ArrayList<String>();
		HttpServer adServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		adServer.createContext("/", exchange -> {
			calls.add(exchange.getRequestURI().getQuery());
			// A length of -1 sends a 200 with no body.
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		adServer.start();
		// networksUrl is package-private, so it is set by reflection. The harness's @Before points
		// it back at the shared server for the next test.
		adManagerField(AdManager.class, "networksUrl").set(null, "http://127.0.0.1:" + adServer.getAddress().getPort() + "/appscripts/appcall2.php");
		try {
			launch();
			waitFor(() -> !calls.isEmpty());
			assertEquals("appcode=laradiola&ccode=" + AdManager.countryCode + "&uid=" + AdManager.phoneId, calls.get(0));
		} finally {
			// The server is stopped in finally so its port is released even when an assertion
			// fails.
			adServer.stop(0);
		}
	}

	@Test
	public void freeModeShowsNoBannerAndNoInterstitial() throws Exception {
		launch();
		// Free mode is switched on after launch, so the banner check is made on the options
		// screen, which is built afterwards.
		AdManager.setFreeMode(true);
		RadioUtils.stats.setRated(true);
		player.findViewById(R.id.ulcorner).performClick();
		ShowAboutBox about = open(ShowAboutBox.class);
		about.onBackPressed();
		assertTrue(about.isFinishing());
		// instanceof is also false when no dialog was shown at all.
		assertFalse(latestDialog() instanceof HttpInterstitialDialog);

		player.findViewById(R.id.settings).performClick();
		ShowOptions options = open(ShowOptions.class);
		assertEquals(0, ((ViewGroup) options.findViewById(R.id.adContainer1)).getChildCount());
	}
}
