/*
 * Drives the player activity through its own views and broadcasts after the inherited launch, then
 * checks the outcome in three places: playback state in PlayerHolder, what RadioUtils reads back
 * from storage, and the notification with id 1. The click and broadcast helpers idle the main
 * looper by zero milliseconds, so work the player posts runs before the next assert. Blinking
 * slots and the sleep timer are driven by idle(millis), which moves the looper clock on instead of
 * sleeping. The setOptions helper opens ShowOptions, changes it, leaves it and hands its result
 * back to the player.
 */
package com.calteto.laradiola;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.calteto.laradiola.free.R;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The player screen: play, pause, volume, presets, options, sleep timer, themes, exit, meter and recording, driven through its own views. */
public class PlayerTest extends AppHarness {
	/**
	 * Slot order matches the presets array: tapping m3 stores into presets[2], and slot(i) reads
	 * SLOTS[i].
	 */
	static final int[] SLOTS = { R.id.m1, R.id.m2, R.id.m3, R.id.m4, R.id.m5, R.id.m6 };

	@Test
	public void playingAStationShowsItSavesItAndPostsTheOngoingNotification() throws Exception {
		launch();
		Channel station = ShowPlayRadio.currentChannel;
		assertTrue(PlayerHolder.isPlaying());
		// The scroller line joins the station name with the country name found from the station's
		// country id.
		assertEquals("Now playing " + station.getName() + " from " + RadioUtils.findCountry(station.getCountryId()).getName(),
				text(player.findViewById(R.id.messagescroller)));
		int flag = resId(((ImageView) player.findViewById(R.id.radioflag)).getDrawable());
		assertNotEquals(0, flag);
		// The flag must come from an actual resource and must not be the unknown-country fallback.
		assertNotEquals(R.drawable._unknown, flag);
		assertEquals(R.drawable.favoriteoff, player.findViewById(R.id.channelfavorite).getTag());
		// Playing a station both saves it as the last one and puts it first among the recents.
		assertEquals(station.getId(), RadioUtils.loadLastStation(player));
		RadioUtils.loadRecents(player);
		assertEquals(station.getId(), RadioUtils.recents.get(0).getId());
		Notification notification = notification();
		// The ongoing notification carries FLAG_NO_CLEAR.
		assertTrue((notification.flags & Notification.FLAG_NO_CLEAR) != 0);
		assertEquals(station.getName(), text(notificationView().findViewById(R.id.radio)));
	}

	@Test
	public void pauseAndResumeFromTheButtonAndTheNotificationThenQuitFromTheNotification() throws Exception {
		// The server holds each track look-up for one second, so one is still in flight when the
		// quit arrives (waited for at the waitFor below).
		server.lookUpMillis = 1000;
		launch();
		// The fetcher is kept before the quit so its thread can be joined afterwards.
		MetadataFetcher fetcher = player.trackReporter;
		click(R.id.channelplaypause);
		assertFalse(PlayerHolder.isPlaying());
		// While paused, the notification's button shows the play icon.
		assertEquals(R.drawable.play, resId(((ImageView) notificationView().findViewById(R.id.playpause)).getDrawable()));
		click(R.id.channelplaypause);
		assertTrue(PlayerHolder.isPlaying());
		// The ACTION_PLAYPAUSE broadcast toggles playback the same way the on-screen button does.
		broadcast("ACTION_PLAYPAUSE");
		assertFalse(PlayerHolder.isPlaying());
		broadcast("ACTION_PLAYPAUSE");
		assertTrue(PlayerHolder.isPlaying());
		assertEquals(R.drawable.pause, resId(((ImageView) notificationView().findViewById(R.id.playpause)).getDrawable()));
		waitFor(() -> server.lookUpsWaiting.get() > 0);
		broadcast("ACTION_QUIT");
		assertTrue(player.isFinishing());
		assertNull(notification());
		assertNull(PlayerHolder.getActivePlayer());
		// The track look-up under way at the quit brings no notification back.
		fetcher.join(10000);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(notification());
	}

	@Test
	public void volumeBarSetsMusicVolumeFollowsOutsideChangesAndMuteRestoresIt() throws Exception {
		launch();
		AudioManager audio = (AudioManager) player.getSystemService(Context.AUDIO_SERVICE);
		SeekBar bar = player.findViewById(R.id.volumeBar);
		// Moving the bar writes straight into the music stream volume.
		bar.setProgress(5);
		assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 9, 0);
		// A change outside the app reaches the player only through this content-observer
		// notification; idle(0) delivers it.
		player.getContentResolver().notifyChange(android.provider.Settings.System.CONTENT_URI, null);
		idle(0);
		assertEquals(9, bar.getProgress());
		// Mute sets the volume to 0, and a second tap restores the 9 it had before.
		click(R.id.channelmute);
		assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		click(R.id.channelmute);
		assertEquals(9, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		// A closed player no longer follows the volume.
		playerController.pause().stop().destroy();
		assertTrue(shadowOf(player.getContentResolver()).getContentObservers(android.provider.Settings.System.CONTENT_URI).isEmpty());
	}

	@Test
	public void mPlusBlinksTheSlotsUntilATappedSlotStoresTheStation() throws Exception {
		launch();
		int station = ShowPlayRadio.currentChannel.getId();
		click(R.id.mplus);
		// M+ starts blinking: every slot's tag alternates between "on" and "off" each 500 ms.
		assertSlotTags("on");
		idle(500);
		assertSlotTags("off");
		idle(500);
		assertSlotTags("on");
		click(R.id.m3);
		assertTrue(toasted(R.string.registered));
		// Storing into a slot ends the blinking, so after another 1500 ms the tags stay "on".
		assertFalse(StatusPoller.isActive());
		assertFalse(((CheckBox) player.findViewById(R.id.mplus)).isChecked());
		idle(1500);
		assertSlotTags("on");
		RadioUtils.loadPresets(player);
		// An empty slot is stored as -1; only index 2 (m3) holds the station.
		assertArrayEquals(new int[] { -1, -1, station, -1, -1, -1 }, RadioUtils.presets);
		assertTrue(slot(2).isChecked());
	}

	@Test
	public void aSlotPlaysItsStationAndWarnsWhenEmptyOrAlreadyPlaying() throws Exception {
		launch();
		// Gives a different station id in 1..12, for example 5 becomes 6 and 12 wraps to 1.
		int other = ShowPlayRadio.currentChannel.getId() % 12 + 1;
		RadioUtils.presets[0] = other;
		click(R.id.m1);
		// The switch completes asynchronously, so the test polls until the new station is current
		// and playing.
		waitFor(() -> ShowPlayRadio.currentChannel.getId() == other && PlayerHolder.isPlaying());
		assertEquals(other, RadioUtils.loadLastStation(player));
		click(R.id.m6);
		assertTrue(toasted(R.string.emptypreset));
		// Tapping the slot of the station already playing only shows a toast and keeps playback
		// going.
		click(R.id.m1);
		assertTrue(toasted(R.string.samestation));
		assertTrue(PlayerHolder.isPlaying());
	}

	@Test
	public void optionsResultStartsTheSleepTimerWhichStopsPlaybackAndClosesThePlayer() throws Exception {
		launch();
		setOptions(true, 15);
		assertTrue(ShadowToast.showedCustomToast("Going to sleep in 15 minutes", R.id.toastmex));
		// A fresh Settings reloaded from storage proves the timer values were saved and not only
		// held in memory.
		RadioUtils.settings = new Settings();
		RadioUtils.loadSettings(player);
		assertTrue(RadioUtils.settings.isSleepActive());
		assertEquals(15, RadioUtils.settings.getSleepMinutes());
		// Idling for 15 min minus 1 s (899000 ms) leaves playback running; the final second fires
		// the timer.
		idle(Duration.ofMinutes(15).toMillis() - 1000);
		assertTrue(PlayerHolder.isPlaying());
		assertFalse(player.isFinishing());
		idle(1000);
		assertNull(PlayerHolder.getActivePlayer());
		assertTrue(player.isFinishing());
	}

	@Test
	public void sameMinutesKeepTheRunningTimerAndSleepOffCancelsIt() throws Exception {
		launch();
		setOptions(true, 30);
		// After 20 of 30 minutes, submitting the same 30 keeps the running timer, so 10 minutes
		// remain instead of a fresh 30.
		idle(Duration.ofMinutes(20).toMillis());
		setOptions(true, 30);
		assertEquals(10, player.sleepTimer.getRemainingMinutes());
		setOptions(false, 30);
		assertTrue(toasted(R.string.sleeptimerdeactivated));
		// A full hour passes with the timer off and nothing stops.
		idle(Duration.ofMinutes(60).toMillis());
		assertTrue(PlayerHolder.isPlaying());
		assertFalse(player.isFinishing());
	}

	@Test
	public void paintDialogPreviewsAColourConfirmSavesItAndCancelRestoresTheSavedOne() throws Exception {
		launch();
		View background = player.findViewById(R.id.background);
		click(R.id.choosepaint);
		Dialog paint = latestDialog();
		// Grid cells are tagged by index; tapping one previews themeBackgrounds at that index at
		// once.
		paint.findViewById(R.id.grid).findViewWithTag(3).performClick();
		assertEquals(RadioUtils.themeBackgrounds[3], resId(background.getBackground()));
		paint.findViewById(R.id.confirmyes).performClick();
		assertFalse(paint.isShowing());
		// Reloading from storage shows that confirming saved the choice.
		RadioUtils.settings = new Settings();
		RadioUtils.loadSettings(player);
		assertEquals(RadioUtils.themeBackgrounds[3], RadioUtils.settings.getBackground());
		click(R.id.choosepaint);
		paint = latestDialog();
		paint.findViewById(R.id.grid).findViewWithTag(7).performClick();
		assertEquals(RadioUtils.themeBackgrounds[7], resId(background.getBackground()));
		// Cancel puts back the saved background, 3, both on the view and in the settings.
		paint.findViewById(R.id.confirmcanc).performClick();
		assertEquals(RadioUtils.themeBackgrounds[3], resId(background.getBackground()));
		assertEquals(RadioUtils.themeBackgrounds[3], RadioUtils.settings.getBackground());
	}

	@Test
	public void exitDialogNoStaysHomeBacksOffAndYesAsksForARatingThenExits() throws Exception {
		launch();
		click(R.id.probutton);
		assertEquals(player.getString(R.string.getpro), text(latestDialog().findViewById(R.id.confirmmessage)));
		latestDialog().findViewById(R.id.confirmno).performClick();
		player.onBackPressed();
		Dialog exit = latestDialog();
		exit.findViewById(R.id.confirmno).performClick();
		assertFalse(exit.isShowing());
		assertTrue(PlayerHolder.isPlaying());
		player.onBackPressed();
		// The third option sends the app home: it starts a CATEGORY_HOME intent and releases the
		// player without finishing the activity.
		latestDialog().findViewById(R.id.thirdoption).performClick();
		assertTrue(nextStarted().hasCategory(Intent.CATEGORY_HOME));
		assertNull(PlayerHolder.getActivePlayer());
		assertFalse(player.isFinishing());
		// With a launch count of 7, confirming exit asks for a rating, and the notification is
		// already gone by then. Declining finishes the player, and the count of 7 is found saved.
		RadioUtils.stats.setLaunchCount(7);
		player.onBackPressed();
		latestDialog().findViewById(R.id.confirmyes).performClick();
		Dialog rating = latestDialog();
		assertEquals(player.getString(R.string.ratingrequest), text(rating.findViewById(R.id.confirmmessage)));
		assertNull(notification());
		rating.findViewById(R.id.confirmno).performClick();
		assertTrue(player.isFinishing());
		RadioUtils.loadStats(player);
		assertEquals(7, RadioUtils.stats.getLaunchCount());
	}

	@Test
	public void pulseToggleShowsAndHidesTheMeterAndMinimizeFoldsTheConsole() throws Exception {
		launch();
		VuMeterView meter = player.findViewById(R.id.vumeter);
		// With pulse on and playback running, the meter's state is 2; hiding it sets 0.
		assertEquals(2, meter.getState());
		click(R.id.togglepulse);
		assertFalse(RadioUtils.settings.isPulseEnabled());
		assertEquals(View.GONE, meter.getVisibility());
		assertEquals(0, meter.getState());
		click(R.id.togglepulse);
		assertTrue(RadioUtils.settings.isPulseEnabled());
		assertEquals(View.VISIBLE, meter.getVisibility());
		assertEquals(2, meter.getState());
		click(R.id.minimize);
		assertEquals(View.GONE, player.findViewById(R.id.console).getVisibility());
		click(R.id.minimize);
		assertEquals(View.VISIBLE, player.findViewById(R.id.console).getVisibility());
		// With the player released (play in background), the toggle only flips the setting.
		click(R.id.playinbackground);
		click(R.id.togglepulse);
		click(R.id.togglepulse);
		assertTrue(RadioUtils.settings.isPulseEnabled());
		assertEquals(0, meter.getState());
	}

	@Test
	public void recordingInTheFreeEditionOffersTheProEditionInstead() throws Exception {
		launch();
		// In the free edition, rec shows the get-pro dialog; yes opens the market page of the
		// professional package, and no recorder task or blink animation starts.
		assertFalse(RadioUtils.isProVersion(player));
		click(R.id.rec);
		Dialog getPro = latestDialog();
		assertEquals(player.getString(R.string.getpro), text(getPro.findViewById(R.id.confirmmessage)));
		getPro.findViewById(R.id.confirmyes).performClick();
		assertEquals("market://details?id=com.calteto.laradiola.professional", nextStarted().getDataString());
		assertNull(player.recorderTask);
		assertNull(player.findViewById(R.id.rec).getAnimation());
	}

	// Rules and branches the player rests on.

	@Test
	public void aRestartOnASavedDominicanStationShowsItsFlagKeepsPresetPositionsAndRechecksItsSlot() throws Exception {
		// Files are written before launch. last.dat names station 9. In presets.dat, the
		// unparsable "x" becomes -1 and the missing trailing entries are filled with -1, giving
		// {12,-1,-1,9,-1,-1}.
		new File(RadioUtils.dataDir).mkdirs();
		Files.write(new File(RadioUtils.dataDir, "last.dat").toPath(), "9".getBytes());
		Files.write(new File(RadioUtils.dataDir, "presets.dat").toPath(), "12,-1,x,9".getBytes());
		launch();
		assertEquals("Now playing Merengue Santo Domingo from Dominican Republic", text(player.findViewById(R.id.messagescroller)));
		assertEquals(R.drawable._do, resId(((ImageView) player.findViewById(R.id.radioflag)).getDrawable()));
		assertArrayEquals(new int[] { 12, -1, -1, 9, -1, -1 }, RadioUtils.presets);
		// Slot 4 (index 3) is checked because it holds the station now playing.
		assertTrue(slot(3).isChecked());
		// M+ unchecks the slots while blinking; a second M+ cancels and checks the current
		// station's slot again.
		click(R.id.mplus);
		assertFalse(slot(3).isChecked());
		click(R.id.mplus);
		assertFalse(StatusPoller.isActive());
		assertTrue(slot(3).isChecked());
	}

	@Test
	public void aPausedPlayerKeepsTheMeterOffUntilResumed() throws Exception {
		launch();
		VuMeterView meter = player.findViewById(R.id.vumeter);
		// While paused the meter stays at 0, even after pulse is toggled off and on; resuming
		// brings it back to 2.
		click(R.id.channelplaypause);
		assertEquals(0, meter.getState());
		click(R.id.togglepulse);
		click(R.id.togglepulse);
		assertEquals(0, meter.getState());
		click(R.id.channelplaypause);
		assertEquals(2, meter.getState());
	}

	void click(int id) {
		player.findViewById(id).performClick();
		idle(0);
	}

	/**
	 * Advancing the looper clock runs every delayed task that falls due within the span.
	 */
	static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	void broadcast(String action) {
		player.sendBroadcast(new Intent(action));
		idle(0);
	}

	static int resId(Drawable drawable) {
		return shadowOf(drawable).getCreatedFromResId();
	}

	static String text(View view) {
		return ((TextView) view).getText().toString();
	}

	Notification notification() {
		return shadowOf((NotificationManager) player.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
	}

	/**
	 * The notification's RemoteViews are inflated into a throwaway FrameLayout so their views can
	 * be read.
	 */
	View notificationView() {
		return notification().contentView.apply(player, new FrameLayout(player));
	}

	CompoundButton slot(int i) {
		return player.findViewById(SLOTS[i]);
	}

	void assertSlotTags(String tag) {
		for (int i = 0; i < SLOTS.length; i++)
			assertEquals(tag, slot(i).getTag());
	}

	/** Opens the options from the player, sets the sleep timer there, leaves with back and hands the result back. */
	void setOptions(boolean sleep, int minutes) {
		click(R.id.settings);
		ShowOptions options = open(ShowOptions.class);
		CheckBox sleepActive = options.findViewById(R.id.sleepactive);
		// Clicked only when the state differs, since a click toggles it.
		if (sleepActive.isChecked() != sleep)
			sleepActive.performClick();
		Spinner spinner = options.findViewById(R.id.sleeptimer);
		// Selects the spinner entry whose text equals the minutes, so minutes must be one of the
		// array's entries.
		spinner.setSelection(Arrays.asList(options.getResources().getStringArray(R.array.optionssleeptimer)).indexOf("" + minutes));
		options.onBackPressed();
		// Leaving the options may show an interstitial (at random); its close view ends it.
		if (!options.isFinishing())
			latestDialog().findViewById(R.id.close).performClick();
		assertTrue(options.isFinishing());
		// Delivers the options result to the player; idle(0) lets the player act on it.
		returnResult(options);
		idle(0);
	}
}
