package com.calteto.laradiola;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import com.calteto.laradiola.free.R;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SplashTest extends AppHarness {

	@Test
	public void startInstallsDatabaseLoadsDataAndOpensPlayerOnARandomStation() throws Exception {
		launch();
		assertEquals(splash.getString(R.string.splashloading), ((TextView) splash.findViewById(R.id.splashstatus)).getText().toString());
		assertTrue(splash.isFinishing());
		assertTrue(new File(databasePath()).exists());
		assertEquals(5, RadioUtils.countries.size());
		assertEquals(4, RadioUtils.categories.size());
		assertEquals(1, RadioUtils.stats.getLaunchCount());
		assertEquals(ShowPlayRadio.currentChannel.getId(), RadioUtils.loadLastStation(player));
	}

	@Test
	public void secondStartSkipsInstallKeepsSettingsAndCountsTwo() throws Exception {
		launch();
		RadioUtils.settings.setSignature("Ana");
		RadioUtils.settings.setBackground(R.drawable.backgroundgradientred);
		RadioUtils.saveSettings(player);
		int lastStation = ShowPlayRadio.currentChannel.getId();
		File database = new File(databasePath());
		database.setLastModified(1000000000000L);
		player.releaseResources();
		RadioUtils.settings = new Settings();

		launch();
		assertEquals(1000000000000L, database.lastModified());
		assertEquals("Ana", RadioUtils.settings.getSignature());
		assertEquals(R.drawable.backgroundgradientred, shadowOf(player.findViewById(R.id.background).getBackground()).getCreatedFromResId());
		assertEquals(2, RadioUtils.stats.getLaunchCount());
		assertEquals(lastStation, ShowPlayRadio.currentChannel.getId());
	}

	@Test
	public void databaseThatCannotBeInstalledClosesTheSplashWithItsToast() throws Exception {
		File blocked = new File(RadioUtils.dataDir, "blocked");
		blocked.getParentFile().mkdirs();
		blocked.createNewFile();
		RadioUtils.tempDir = blocked.getPath() + "/temp";
		splash = Robolectric.buildActivity(ShowSplashScreen.class).setup().get();
		waitFor(() -> splash.isFinishing());
		assertTrue(toasted(R.string.dbsevere));
		assertNull(nextStarted());
	}
}
