package com.calteto.laradiola;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.calteto.laradiola.free.R;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Now playing, the artist screen with its photo viewer, and the in-app browser. */
public class NowPlayingTest extends AppHarness {
	/** The stand-in's first track, which its stream plays while trackMillis is longer than its uptime. */
	static final String TITLE = "Noche de Radio", ARTIST = "Los Faroles", LYRICS = "Enciende la radio\nque la noche es larga";

	@After
	public void restoreTrackLength() {
		server.trackMillis = 10000;
	}

	/** The player and its notification show the stream's track, with the lyrics button, and follow a track change. */
	@Test
	public void nowPlayingFollowsTheStreamsTrack() throws Exception {
		server.trackMillis = Long.MAX_VALUE / 2;
		launch();
		ImageView image = player.findViewById(R.id.trackimage);
		waitTicking(() -> TITLE.equals(text(player, R.id.tracktitle)) && shows(image, "track1"));
		assertEquals(ARTIST, text(player, R.id.trackartist));
		assertEquals(TITLE + " - " + ARTIST, notificationLine());
		assertEquals(View.VISIBLE, player.findViewById(R.id.lyrics).getVisibility());
		player.findViewById(R.id.lyrics).performClick();
		assertEquals(LYRICS, text(latestDialog(), R.id.lyric));

		server.trackMillis = 1000;
		// The notification is posted at once, the view's text as the fade comes back in: wait until both show it.
		waitTicking(() -> "Tuning In".equals(text(player, R.id.tracktitle)) && "Tuning In - The Static Hours".equals(notificationLine()));
		assertEquals("The Static Hours", text(player, R.id.trackartist));
		assertEquals(View.GONE, player.findViewById(R.id.lyrics).getVisibility());
		// Its artist screen has no lyrics button either.
		player.findViewById(R.id.trackinfo).performClick();
		ShowArtistInfo screen = open(ShowArtistInfo.class);
		waitTicking(() -> screen.findViewById(R.id.artistdesc).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, screen.findViewById(R.id.lyrics).getVisibility());
	}

	/** The artist screen looks the track and artist up; share, copy, lyrics, and the photo viewer zooms and saves. */
	@Test
	public void artistScreenShowsTheLookUpAndThePhoto() throws Exception {
		server.trackMillis = Long.MAX_VALUE / 2;
		launch();
		waitTicking(() -> TITLE.equals(text(player, R.id.tracktitle)));
		player.findViewById(R.id.trackinfo).performClick();
		ShowArtistInfo screen = open(ShowArtistInfo.class);
		ImageView artistIcon = screen.findViewById(R.id.artisticon), trackIcon = screen.findViewById(R.id.trackicon);
		// The artist icon is cut to a circle, which this host's canvas does not paint: its size tells the loaded image.
		waitTicking(() -> shows(trackIcon, "track1") && bitmap(artistIcon) != null && bitmap(artistIcon).getWidth() == 64);
		assertEquals("Noche de Radio opens the band's second album.", text(screen, R.id.trackdesc));
		assertEquals("Los Faroles are a four-piece band from Valparaiso.", text(screen, R.id.artistdesc));
		screen.findViewById(R.id.share).performClick();
		String shared = nextStarted().<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(shared, shared.contains("\nNoche de Radio opens the band's second album.\nLos Faroles\n"));
		assertTrue(shared, shared.contains("\nLos Faroles are a four-piece band from Valparaiso.\n"));
		screen.findViewById(R.id.copy).performClick();
		assertEquals("Noche de Radio opens the band's second album.", clip());

		screen.findViewById(R.id.lyrics).performClick();
		Dialog lyrics = latestDialog();
		assertEquals(LYRICS, text(lyrics, R.id.lyric));
		lyrics.findViewById(R.id.copy).performClick();
		assertEquals(TITLE + "\n" + ARTIST + "\n" + LYRICS, clip());
		lyrics.findViewById(R.id.share).performClick();
		assertTrue(nextStarted().<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT).contains(LYRICS));
		lyrics.findViewById(R.id.confirmyes).performClick();

		artistIcon.performClick();
		Dialog photo = latestDialog();
		ImageView image = photo.findViewById(R.id.viewphotobmp);
		waitTicking(() -> photo.findViewById(R.id.viewphotoloading).getVisibility() == View.GONE);
		assertTrue(shows(image, "artist1"));
		float fitted = scale(image);
		pinch(image);
		assertEquals(2 * fitted, scale(image), 0.01);
		photo.findViewById(R.id.viewphotosave).performClick();
		waitTicking(() -> toasted(R.string.saved));
		File[] saved = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).listFiles();
		assertEquals(1, saved.length);
		byte[] jpeg = Files.readAllBytes(saved[0].toPath());
		assertEquals(0xFFD8, (jpeg[0] & 0xFF) << 8 | jpeg[1] & 0xFF);
	}

	/** The browser loads its url, walks its history with back/forward, shows the lyrics, sends links out and closes. */
	@Test
	public void browserLoadsThePageWalksItsHistoryAndCloses() throws Exception {
		String page = server.url("/lyrics/1"), next = server.url("/lyrics/2");
		ShowBrowser browser = Robolectric.buildActivity(ShowBrowser.class, new Intent().putExtra("url", page)
				.putExtra("track_title", TITLE).putExtra("artist_name", ARTIST).putExtra("track_lyrics", LYRICS)).setup().get();
		WebView web = browser.findViewById(R.id.appwallbrowser);
		assertEquals(page, shadowOf(web).getLastLoadedUrl());
		// The page moves on by itself (a redirect or a script), which fills the history.
		shadowOf(web).pushEntryToHistory(page);
		shadowOf(web).pushEntryToHistory(next);
		browser.findViewById(R.id.back).performClick();
		assertEquals(page, web.getUrl());
		browser.findViewById(R.id.forward).performClick();
		assertEquals(next, web.getUrl());
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://example.com/"));
		assertEquals(Intent.ACTION_VIEW, nextStarted().getAction());
		// A link no installed app handles is dropped.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "tel:5550100"));
		browser.findViewById(R.id.lyrics).performClick();
		assertEquals(LYRICS, text(latestDialog(), R.id.lyric));
		browser.findViewById(R.id.close).performClick();
		assertTrue(browser.isFinishing());

		ShowBrowser plain = Robolectric.buildActivity(ShowBrowser.class, new Intent().putExtra("url", page)).setup().get();
		assertEquals(View.GONE, plain.findViewById(R.id.lyrics).getVisibility());
	}

	/** ShowArtistInfo with an artist alone hides the track parts; an unknown artist finds nothing; a broken photo cannot be saved. */
	@Test
	public void artistScreenWithoutATrackOrAKnownArtist() throws Exception {
		ShowArtistInfo known = Robolectric.buildActivity(ShowArtistInfo.class, new Intent().putExtra("artist_name", "Marina Costa")).setup().get();
		waitTicking(() -> known.findViewById(R.id.artistdesc).getVisibility() == View.VISIBLE);
		assertEquals("Marina Costa sings coastal folk songs.", text(known, R.id.artistdesc));
		for (int id : new int[] { R.id.title, R.id.lyrics, R.id.trackiconcontainer, R.id.trackdesc })
			assertEquals(View.GONE, known.findViewById(id).getVisibility());

		ShowArtistInfo unknown = Robolectric.buildActivity(ShowArtistInfo.class, new Intent().putExtra("artist_name", "Nadie")).setup().get();
		waitTicking(() -> unknown.findViewById(R.id.progressbar).getVisibility() == View.GONE);
		assertEquals(View.GONE, unknown.findViewById(R.id.artistdesc).getVisibility());
		assertFalse(unknown.findViewById(R.id.artisticon).hasOnClickListeners());
		unknown.onBackPressed();
		latestDialog().findViewById(R.id.close).performClick();
		assertTrue(unknown.isFinishing());

		ViewPhotoDialog photo = new ViewPhotoDialog(known, "Marina Costa", "", server.url("/missing.png"));
		photo.show();
		waitTicking(() -> photo.findViewById(R.id.viewphotoloading).getVisibility() == View.GONE);
		photo.findViewById(R.id.viewphotosave).performClick();
		waitTicking(() -> toasted(R.string.errorwriting));
	}

	/** waitFor with the main looper's clock moving on, as Picasso's deliveries and the fades need. */
	private static <T> T waitTicking(Callable<T> value) throws Exception {
		return waitFor(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			return value.call();
		});
	}

	private static Bitmap bitmap(ImageView view) {
		return view.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) view.getDrawable()).getBitmap() : null;
	}

	/** Whether the view shows the stand-in's image of that name (each is one colour, taken from its path). */
	private static boolean shows(ImageView view, String name) {
		Bitmap shown = bitmap(view);
		return shown != null && shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2) == (("/image/" + name + ".png").hashCode() | 0xFF000000);
	}

	private static float scale(ImageView image) {
		float[] values = new float[9];
		image.getImageMatrix().getValues(values);
		return values[Matrix.MSCALE_X];
	}

	/** Two fingers spreading apart on the view. */
	private static void pinch(View view) {
		MotionEvent.PointerProperties[] fingers = new MotionEvent.PointerProperties[2];
		for (int i = 0; i < 2; i++) {
			fingers[i] = new MotionEvent.PointerProperties();
			fingers[i].id = i;
			fingers[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
		}
		int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
		int[] actions = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN | second, MotionEvent.ACTION_MOVE,
				MotionEvent.ACTION_MOVE, MotionEvent.ACTION_POINTER_UP | second };
		int[][] positions = { { 100 }, { 100, 120 }, { 60, 200 }, { 20, 300 }, { 20, 300 } };
		long t = SystemClock.uptimeMillis();
		for (int step = 0; step < actions.length; step++) {
			MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[positions[step].length];
			for (int i = 0; i < at.length; i++) {
				at[i] = new MotionEvent.PointerCoords();
				at[i].x = at[i].y = positions[step][i];
			}
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + step * 20, actions[step], at.length, fingers, at, 0, 0, 1, 1, 0, 0,
					InputDevice.SOURCE_TOUCHSCREEN, 0));
		}
	}

	private String clip() {
		return player.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString();
	}

	private String notificationLine() {
		NotificationManager nm = player.getSystemService(NotificationManager.class);
		View shown = shadowOf(nm).getNotification(1).contentView.apply(player, new FrameLayout(player));
		return ((TextView) shown.findViewById(R.id.track)).getText().toString();
	}

	private static String text(Object screen, int id) {
		View v = screen instanceof Dialog ? ((Dialog) screen).findViewById(id) : ((android.app.Activity) screen).findViewById(id);
		return ((TextView) v).getText().toString();
	}
}
