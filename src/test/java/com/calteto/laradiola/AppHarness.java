package com.calteto.laradiola;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.os.Looper;

import com.calteto.laradiola.free.R;
import com.ralrodex.admanager.AdManager;

import java.io.File;
import java.lang.reflect.Field;
import java.security.MessageDigest;
import java.util.concurrent.Callable;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import vendorserver.VendorServer;

/**
 * Starts the app as the launcher does, with the vendor's server stand-in on 127.0.0.1 and the
 * app's address fields pointed at it; shared by the tests and RunApp.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {
	static VendorServer server;
	ShowSplashScreen splash;
	ShowPlayRadio player;
	ActivityController<ShowPlayRadio> playerController;

	@Before
	public void resetApp() throws Exception {
		if (server == null)
			server = VendorServer.start();
		RadioUtils.appCallUrl = server.url("/appscripts/appcall.php?appname=laradiola&cc=GB");
		RadioUtils.pingUrl = server.url("/appscripts/pingss.php");
		RadioUtils.aphUrl = server.url("/logic/aph");
		RadioUtils.lraUrl = server.url("/logic/lra");
		server.lookUpMillis = 0;
		AdManager.balancerUrl = server.url("/appscripts/adbalancer2.php");
		AdManager.wallUrl = server.url("/appscripts/getwallurl.php");
		adManagerField(AdManager.class, "networksUrl").set(null, server.url("/appscripts/appcall2.php"));
		// Each test has its own external storage; the app's folders were fixed when it loaded.
		String external = Environment.getExternalStorageDirectory().getPath();
		RadioUtils.dataDir = external + "/laradiola/data";
		RadioUtils.tempDir = external + "/laradiola/temp";
		RadioUtils.settings = new Settings();
		RadioUtils.stats = new Stats();
		new File(databasePath()).delete();
		MessageStore.messages.clear();
		if (PlayerHolder.getActivePlayer() != null)
			PlayerHolder.releasePlayer();
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(24 * 3600 * 1000, 0));
	}

	/** Stops the player's workers, so none reaches into the next test. */
	@After
	public void stopWorkers() {
		if (player == null)
			return;
		player.releaseResources();
		StatusPoller.setActive(false);
	}

	/** A package-private field of the ad library. */
	static Field adManagerField(Class<?> owner, String name) throws Exception {
		Field field = owner.getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}

	static String databasePath() {
		return Environment.getDataDirectory() + "/data/com.calteto.laradiola.free/databases/spinkeyfmradio.dat";
	}

	/** Runs the main looper until the value is there (not null, not false). */
	static <T> T waitFor(Callable<T> value) throws Exception {
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			T v = value.call();
			if (v != null && !Boolean.FALSE.equals(v))
				return v;
			Thread.sleep(20);
		}
		fail("timed out");
		return null;
	}

	static Intent nextStarted() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** Launches the splash and follows it into the player; the stations play the stand-in's stream. */
	ShowPlayRadio launch() throws Exception {
		splash = Robolectric.buildActivity(ShowSplashScreen.class).setup().get();
		Intent intent = waitFor(AppHarness::nextStarted);
		assertEquals(ShowPlayRadio.class.getName(), intent.getComponent().getClassName());
		setStationUrls(server.url("/stream"));
		playerController = Robolectric.buildActivity(ShowPlayRadio.class, intent).setup();
		player = playerController.get();
		waitFor(() -> PlayerHolder.isPlaying());
		return player;
	}

	/** Points every bundled station at the url, stored encrypted as the database keeps it. */
	static void setStationUrls(String url) throws Exception {
		Cipher aes = Cipher.getInstance("AES");
		aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(MessageDigest.getInstance("MD5").digest("YOUR_URL_KEY".getBytes()), "AES"));
		SQLiteDatabase db = SQLiteDatabase.openDatabase(databasePath(), null, SQLiteDatabase.OPEN_READWRITE);
		db.execSQL("UPDATE channels SET url = ?", new Object[] { CryptoUtils.bytesToHex(aes.doFinal(url.getBytes())) });
		db.close();
	}

	/** Builds and starts the screen the last startActivity asked for. */
	static <T extends Activity> T open(Class<T> screen) {
		Intent intent = nextStarted();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	/** Hands a finished screen's result back to the player, as the platform would. */
	void returnResult(Activity screen) {
		shadowOf(player).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
	}

	static boolean toasted(int stringId) {
		return ShadowToast.showedCustomToast(RuntimeEnvironment.getApplication().getString(stringId), R.id.toastmex);
	}

	static Dialog latestDialog() {
		return ShadowDialog.getLatestDialog();
	}
}
