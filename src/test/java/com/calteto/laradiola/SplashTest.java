package com.calteto.laradiola;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

public class SplashTest extends AppHarness {

	@Test
	public void startInstallsDatabaseLoadsDataAndOpensPlayerOnARandomStation() throws Exception {
		launch();
		assertTrue(new File(databasePath()).exists());
		assertEquals(5, RadioUtils.stations.size());
		assertEquals(4, RadioUtils.categories.size());
		assertEquals(1, RadioUtils.stats.getLaunchCount());
		assertNotNull(ShowPlayRadio.currentChannel);
	}
}
