package com.calteto.laradiola;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.calteto.laradiola.free.R;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import vendorserver.VendorServer;

/** Station messages, sending one, and reports of stations that fail to load. */
public class MessagesTest extends AppHarness {

	@After
	public void restoreTrackLength() {
		server.trackMillis = 10000;
	}

	/** The station's messages reach the list and marquee; the info screen shares, copies, plays and deletes. */
	@Test
	public void stationMessagesAreReceivedAndHandledFromTheirInfoScreen() throws Exception {
		RadioUtils.settings.setRefreshRate(1);
		server.trackMillis = Long.MAX_VALUE / 2; // one track, so its artist message is the only other one
		launch();
		Channel station = ShowPlayRadio.currentChannel;
		ListView list = player.findViewById(R.id.messages);
		waitFor(() -> row(list, "Noche de Radio") >= 0);
		View marquee = player.findViewById(R.id.messagescroller);
		marquee.setSelected(false);
		server.addMessage(station.getId(), "Ana", "Hola desde Quito");
		server.addMessage(station.getId(), "Luis", "Buen programa");
		waitFor(() -> row(list, "Hola desde Quito") >= 0 && row(list, "Buen programa") >= 0);
		assertTrue(marquee.isSelected());

		// The listener switches station; the message still leads back to its own.
		Channel other = otherStation(station);
		player.playChannel(other.getId(), true);
		waitFor(() -> ShowPlayRadio.currentChannel.getId() == other.getId());
		ShowMessageInfo info = openMessage(list, "Hola desde Quito");
		assertEquals(station.getName(), text(info, R.id.messageinfochannelname));
		Country country = RadioUtils.findCountry(station.getCountryId());
		assertEquals(country.getName(), text(info, R.id.messageinfocountryname));
		String flag = country.getAcronym().toLowerCase();
		assertEquals(RadioUtils.getDrawableId(info, flag.equals("do") ? "_do" : flag),
				shadowOf(((ImageView) info.findViewById(R.id.messageinfocountryflag)).getDrawable()).getCreatedFromResId());
		assertEquals(View.GONE, info.findViewById(R.id.authorinfo).getVisibility());
		info.findViewById(R.id.share).performClick();
		Intent shared = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, shared.getAction());
		assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT).startsWith("Ana\nHola desde Quito\n"));
		info.findViewById(R.id.copy).performClick();
		assertEquals("Hola desde Quito", info.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString());
		info.findViewById(R.id.messageinfoplaynow).performClick();
		returnResult(info);
		waitFor(() -> ShowPlayRadio.currentChannel.getId() == station.getId() && PlayerHolder.isPlaying());

		info = openMessage(list, "Buen programa");
		info.findViewById(R.id.messageinfodelete).performClick();
		assertEquals(3, shadowOf(info).getResultCode());
		returnResult(info);
		assertEquals(-1, row(list, "Buen programa"));
		assertTrue(toasted(R.string.messagedeleted));
		// The next refresh brings a new message, not the deleted one.
		server.addMessage(station.getId(), "Eva", "Otra vez");
		waitFor(() -> row(list, "Otra vez") >= 0);
		assertEquals(-1, row(list, "Buen programa"));
	}

	/** An artist message (from the now-playing look-up) opens the artist screen from the list and from its info screen. */
	@Test
	public void artistMessagesLeadToTheArtistScreen() throws Exception {
		server.trackMillis = Long.MAX_VALUE / 2; // the stream stays on its first track
		launch();
		ListView list = player.findViewById(R.id.messages);
		int row = waitFor(() -> {
			for (int i = 0; i < list.getCount(); i++)
				if (((MessageItem) list.getItemAtPosition(i)).getType() == 1) return i;
			return null;
		});
		MessageItem artist = (MessageItem) list.getItemAtPosition(row);
		assertEquals("Los Faroles", artist.getAuthor());
		assertEquals("Noche de Radio", artist.getText());
		list.performItemClick(null, row, 0);
		assertEquals(artist.getAuthor(), open(ShowArtistInfo.class).getIntent().getStringExtra("artist_name"));

		ShowMessageInfo info = Robolectric.buildActivity(ShowMessageInfo.class, new Intent(player, ShowMessageInfo.class)
				.putExtra("message_id", artist.getId()).putExtra("message_type", 1)).setup().get();
		assertEquals(View.GONE, info.findViewById(R.id.messageinfochannelpanel).getVisibility());
		info.findViewById(R.id.authorinfo).performClick();
		assertEquals(artist.getAuthor(), open(ShowArtistInfo.class).getIntent().getStringExtra("artist_name"));
		assertTrue(info.isFinishing());
	}

	/** MessageStore: messages come only while receiving is on; one not in the store is not found, to show or to delete. */
	@Test
	public void messagesComeOnlyWhileReceivingIsOnAndMissingOnesAreNotFound() throws Exception {
		RadioUtils.settings.setRefreshRate(1);
		RadioUtils.settings.setReceiveUserMessages(false);
		launch();
		server.addMessage(ShowPlayRadio.currentChannel.getId(), "Eva", "Nadie me lee");
		ListView list = player.findViewById(R.id.messages);
		Thread.sleep(2000); // two refresh periods
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(-1, row(list, "Nadie me lee"));
		RadioUtils.settings.setReceiveUserMessages(true);
		waitFor(() -> row(list, "Nadie me lee") >= 0);

		ShowMessageInfo info = openMessage(list, "Nadie me lee");
		info.findViewById(R.id.messageinfodelete).performClick();
		returnResult(info);
		assertTrue(toasted(R.string.messagedeleted));
		ShadowToast.reset();
		returnResult(info);
		assertTrue(toasted(R.string.messageotfound));

		ShowMessageInfo unknown = Robolectric.buildActivity(ShowMessageInfo.class,
				new Intent(player, ShowMessageInfo.class).putExtra("message_id", 424242).putExtra("message_type", 0)).setup().get();
		assertTrue(unknown.isFinishing());
		assertEquals(2, shadowOf(unknown).getResultCode());
		assertTrue(toasted(R.string.messageinfomessagenotfound));

		// A station message without a station plays nothing.
		MessageStore.messages.add(new MessageItem(434343, 0, 0, "Eva", "Sin emisora", -1, ""));
		ShowMessageInfo noStation = Robolectric.buildActivity(ShowMessageInfo.class,
				new Intent(player, ShowMessageInfo.class).putExtra("message_id", 434343).putExtra("message_type", 0)).setup().get();
		noStation.findViewById(R.id.messageinfoplaynow).performClick();
		assertEquals(0, shadowOf(noStation).getResultCode());
		assertEquals(-1, shadowOf(noStation).getResultIntent().getIntExtra("channel_id", 0));
	}

	/** An empty message is refused; a typed one reaches the server with its signature, which is saved. */
	@Test
	public void aTypedMessageIsSentToTheServerWithItsSignature() throws Exception {
		launch();
		int before = server.messages().size();
		player.findViewById(R.id.sendmessage).performClick();
		ShowSendMessage screen = open(ShowSendMessage.class);
		screen.findViewById(R.id.sendmessagesend).performClick();
		assertTrue(toasted(R.string.sendmessageemptymessage));
		((EditText) screen.findViewById(R.id.sendmessagemessagesignature)).setText("Marta");
		((EditText) screen.findViewById(R.id.sendmessagemessagetext)).setText("Saludos desde Lima");
		screen.findViewById(R.id.sendmessagesend).performClick();
		waitFor(() -> toasted(R.string.sendmessagesent));
		List<VendorServer.Message> sent = server.messages();
		assertEquals(before + 1, sent.size());
		VendorServer.Message message = sent.get(sent.size() - 1);
		assertEquals("Saludos desde Lima", message.text);
		assertEquals("Marta", message.author);
		assertEquals(ShowPlayRadio.currentChannel.getId(), message.channel);
		RadioUtils.settings = new Settings();
		RadioUtils.loadSettings(screen);
		assertEquals("Marta", RadioUtils.settings.getSignature());
		latestDialog().findViewById(R.id.close).performClick();
		assertTrue(screen.isFinishing());
	}

	/** ShowSendMessage: a blank signature is sent as the anonymous author and not saved; a refused send says so. */
	@Test
	public void blankSignatureIsAnonymousAndARefusedSendIsAnError() throws Exception {
		RadioUtils.settings.setSignature("Firma guardada");
		ShowSendMessage screen = sendFrom(7, "", "Sin firma");
		waitFor(() -> toasted(R.string.sendmessagesent));
		VendorServer.Message message = server.messages().get(server.messages().size() - 1);
		assertEquals("Sin firma", message.text);
		assertEquals(screen.getString(R.string.sendmessageanonymousauthor), message.author);
		assertEquals(7, message.channel);
		assertEquals("Firma guardada", RadioUtils.settings.getSignature());

		RadioUtils.appCallUrl = server.url("/appscripts/missing.php?appname=laradiola");
		sendFrom(7, "Pablo", "No llega");
		waitFor(() -> toasted(R.string.sendmessageerror));
	}

	/** A station whose stream fails during a user load is reported; the player keeps its station. */
	@Test
	public void aStationThatFailsToLoadIsReported() throws Exception {
		launch();
		Channel playing = ShowPlayRadio.currentChannel;
		Channel broken = otherStation(playing);
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, -1));
		RadioUtils.presets[0] = broken.getId();
		player.findViewById(R.id.m1).performClick();
		shadowOf(PlayerHolder.getActivePlayer()).invokeErrorListener(1, 0);
		assertTrue(toasted(R.string.errorloadingchannel));
		waitFor(() -> server.reports().contains(broken.getId()));
		assertEquals(playing.getId(), ShowPlayRadio.currentChannel.getId());
		// M+ stores the station that plays, not the one that failed.
		player.findViewById(R.id.mplus).performClick();
		player.findViewById(R.id.m2).performClick();
		assertEquals(playing.getId(), RadioUtils.presets[1]);
	}

	/** A failed automatic start tries one random station; when that fails too, the user is told. */
	@Test
	public void aFailedAutomaticStartTriesOneOtherStationOnly() throws Exception {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, -1));
		splash = Robolectric.buildActivity(ShowSplashScreen.class).setup().get();
		player = Robolectric.buildActivity(ShowPlayRadio.class, waitFor(AppHarness::nextStarted)).setup().get();
		shadowOf(PlayerHolder.getActivePlayer()).invokeErrorListener(1, 0);
		assertFalse(toasted(R.string.errorloadingchannel));
		shadowOf(PlayerHolder.getActivePlayer()).invokeErrorListener(1, 0);
		assertTrue(toasted(R.string.errorloadingchannel));
	}

	/**
	 * loadChannel's error paths: a failed automatic start tries a random station without a toast; a
	 * refused source is reported, and the player, with no station then, takes track data and a
	 * message's station.
	 */
	@Test
	public void failedAutomaticStartTriesAnotherStationAndRefusedSourcesAreReported() throws Exception {
		server.trackMillis = Long.MAX_VALUE / 2; // the track changes only when the test says
		RadioUtils.settings.setRefreshRate(1);
		AtomicBoolean failing = new AtomicBoolean(true);
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(24 * 3600 * 1000, failing.get() ? -1 : 0));
		// The first stream never prepares: it fails once the player has set it up.
		ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> new Handler(Looper.getMainLooper()).post(() -> {
			if (failing.getAndSet(false))
				shadow.invokeErrorListener(1, 0);
		}));
		int reports = server.reports().size();
		launch();
		waitFor(() -> server.reports().size() == reports + 1);
		assertFalse(toasted(R.string.errorloadingchannel));
		Channel station = ShowPlayRadio.currentChannel;
		server.addMessage(station.getId(), "Ana", "Hola desde Quito");
		ListView list = player.findViewById(R.id.messages);
		waitFor(() -> row(list, "Hola desde Quito") >= 0);

		Channel refused = otherStation(ShowPlayRadio.currentChannel);
		ShadowMediaPlayer.addException(DataSource.toDataSource(server.url("/stream")), new IOException("refused"));
		player.playChannel(refused.getId(), true);
		assertTrue(toasted(R.string.errorloadingchannel));
		assertEquals(null, ShowPlayRadio.currentChannel);
		waitFor(() -> server.reports().size() == reports + 2 && server.reports().contains(refused.getId()));
		String title = player.trackTitle;
		server.trackMillis = 300;
		waitFor(() -> !player.trackTitle.equals(title));
		setStationUrls(server.url("/stream?again"));
		ShowMessageInfo info = openMessage(list, "Hola desde Quito");
		info.findViewById(R.id.messageinfoplaynow).performClick();
		returnResult(info);
		waitFor(() -> ShowPlayRadio.currentChannel != null && ShowPlayRadio.currentChannel.getId() == station.getId() && PlayerHolder.isPlaying());
	}

	private ShowSendMessage sendFrom(int channelId, String signature, String text) {
		ShowSendMessage screen = Robolectric.buildActivity(ShowSendMessage.class,
				new Intent().putExtra("channel_id", channelId)).setup().get();
		((EditText) screen.findViewById(R.id.sendmessagemessagesignature)).setText(signature);
		((EditText) screen.findViewById(R.id.sendmessagemessagetext)).setText(text);
		screen.findViewById(R.id.sendmessagesend).performClick();
		return screen;
	}

	/** Taps the list row showing the text and builds the info screen it asked for. */
	private ShowMessageInfo openMessage(ListView list, String text) {
		list.performItemClick(null, row(list, text), 0);
		return open(ShowMessageInfo.class);
	}

	/** The row of the player's list whose message text is the given one, as the list was last told and draws it, or -1. */
	private static int row(ListView list, String text) {
		for (int i = 0; i < list.getCount(); i++)
			if (text.equals(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.messagetext)).getText().toString()))
				return i;
		return -1;
	}

	/** A station of the installed database other than the given one. */
	private Channel otherStation(Channel station) throws Exception {
		SQLiteDatabase db = new DatabaseHelper(player).getReadableDatabase();
		try (Cursor c = db.rawQuery("SELECT _id FROM channels WHERE _id <> ? LIMIT 1", new String[] { "" + station.getId() })) {
			c.moveToFirst();
			return DatabaseQueries.getChannel(db, c.getInt(0));
		} finally {
			db.close();
		}
	}

	private static String text(android.app.Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}
}
