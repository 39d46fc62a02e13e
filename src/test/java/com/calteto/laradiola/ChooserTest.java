/*
 * Checks the station chooser and the screens around it: walking Channels, Countries, Categories,
 * Recents and Favorites down to a station the player then plays; searching; toggling favorites;
 * the channel info screen; and the limits of channel queries and recents. Station lists such as
 * last.dat and favorites.dat are written to the data folder before launch, so the app reads them
 * when it starts. The helpers read rows straight from the list adapter and from the long-press
 * menu dialog. A finished chooser or info screen reaches the player through returnResult or
 * newIntent.
 */
package com.calteto.laradiola;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.calteto.laradiola.free.R;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.Test;

public class ChooserTest extends AppHarness {

	/** Saved lists as the app keeps them, written before the start reads them. */
	static void saveData(String file, String ids) throws Exception {
		// The data folder lies under each test's fresh external storage, so it must be created
		// before writing.
		new File(RadioUtils.dataDir).mkdirs();
		// Files hold station ids joined by commas, for example "12,5".
		Files.write(new File(RadioUtils.dataDir, file).toPath(), ids.getBytes());
	}

	static String readData(String file) throws Exception {
		return new String(Files.readAllBytes(new File(RadioUtils.dataDir, file).toPath()));
	}

	static ListView list(ShowChannelChooser chooser) {
		return (ListView) chooser.findViewById(R.id.mainlist);
	}

	static View row(ShowChannelChooser chooser, int i) {
		ListView list = list(chooser);
		// A null convertView makes the adapter build a fresh row each time. The result therefore
		// reflects the adapter's current data, whatever is on screen.
		return list.getAdapter().getView(i, null, list);
	}

	/** The names of the rows, joined by commas. */
	static String rows(ShowChannelChooser chooser) {
		String names = "";
		for (int i = 0; i < list(chooser).getAdapter().getCount(); i++)
			names += (i > 0 ? "," : "") + ((TextView) row(chooser, i).findViewById(R.id.itemname)).getText();
		return names;
	}

	static String path(ShowChannelChooser chooser) {
		return ((TextView) chooser.findViewById(R.id.path)).getText().toString();
	}

	static void search(ShowChannelChooser chooser, String text) {
		((TextView) chooser.findViewById(R.id.filter)).setText(text);
	}

	/** Long-presses a station row and taps the item of its menu; returns the menu's titles. */
	static String menu(ShowChannelChooser chooser, int row, int item) {
		// performLongClick is true only when a listener handles it, so a row without a menu fails
		// here.
		assertTrue(row(chooser, row).performLongClick());
		ListView items = ((AlertDialog) latestDialog()).getListView();
		String titles = "";
		for (int i = 0; i < items.getAdapter().getCount(); i++)
			titles += (i > 0 ? "," : "") + items.getAdapter().getItem(i);
		// The item's view, position and id are passed so that the dialog's item listener runs as
		// for a real tap.
		items.performItemClick(items.getAdapter().getView(item, null, items), item, items.getAdapter().getItemId(item));
		return titles;
	}

	ShowChannelChooser openFromPlayer(int buttonId) {
		player.findViewById(buttonId).performClick();
		return open(ShowChannelChooser.class);
	}

	void playsNow(int channelId) throws Exception {
		// Both conditions are required: playing alone could still be the previous station.
		waitFor(() -> PlayerHolder.isPlaying() && ShowPlayRadio.currentChannel.getId() == channelId);
	}

	@Test
	public void chooserWalksToAStationThatThePlayerPlaysAndReopensAtItsLevel() throws Exception {
		// Station 1 is the one that starts on launch.
		saveData("last.dat", "1");
		launch();
		ShowChannelChooser chooser = openFromPlayer(R.id.channelsbutton);
		assertEquals("Recents,Favorites,Countries,Categories", rows(chooser));
		row(chooser, 2).performClick();
		assertEquals("Channels/Countries", path(chooser));
		assertEquals("Argentina,Dominican Republic,Mexico,Spain,United Kingdom", rows(chooser));
		// The United Kingdom row (row 4) counts its three stations.
		assertEquals("3", ((TextView) row(chooser, 4).findViewById(R.id.itemcount)).getText());
		row(chooser, 4).performClick();
		assertEquals("Channels/Countries/United Kingdom", path(chooser));
		assertEquals("Capital Pop London,Northern Rock FM,Thames Talk", rows(chooser));
		search(chooser, "Ro");
		assertEquals(3, list(chooser).getAdapter().getCount());
		search(chooser, "rock");
		// Matching is case-insensitive: "rock" finds "Northern Rock FM".
		assertEquals("Northern Rock FM", rows(chooser));
		row(chooser, 0).performClick();
		assertTrue(chooser.isFinishing());
		// Picking a station only finishes the chooser. Playing starts once the player receives the
		// result.
		returnResult(chooser);
		playsNow(3);

		chooser = openFromPlayer(R.id.channelsbutton);
		// Reopening returns to the level the last pick was made from.
		assertEquals("Channels/Countries/United Kingdom", path(chooser));
		assertEquals("Capital Pop London,Northern Rock FM,Thames Talk", rows(chooser));
		chooser.onBackPressed();
		assertEquals("Channels/Countries", path(chooser));
		chooser.onBackPressed();
		assertEquals("Channels", path(chooser));
		assertEquals(4, list(chooser).getAdapter().getCount());
		chooser.onBackPressed();
		assertTrue(chooser.isFinishing());
		// Leaving from the top level reports actualPath "Channels" to the caller.
		assertEquals("Channels", shadowOf(chooser).getResultIntent().getStringExtra("actualPath"));
	}

	@Test
	public void playerButtonsOpenRecentsFavoritesCountriesAndCategoriesDirectly() throws Exception {
		saveData("last.dat", "6");
		saveData("favorites.dat", "12,5");
		launch();
		ShowChannelChooser chooser = openFromPlayer(R.id.recentsbutton);
		assertEquals("Channels/Recents", path(chooser));
		assertEquals("Rock Sevilla", rows(chooser));
		chooser = openFromPlayer(R.id.favoritesbutton);
		assertEquals("Channels/Favorites", path(chooser));
		// favorites.dat lists 12 before 5, but station 5 (Cadena Noticias) is shown first, so rows
		// do not follow the file's order.
		assertEquals("Cadena Noticias,Rock Nacional", rows(chooser));
		chooser = openFromPlayer(R.id.countrybutton);
		assertEquals("Channels/Countries", path(chooser));
		ImageView flag = (ImageView) row(chooser, 1).findViewById(R.id.itemicon);
		// Row 1 is the Dominican Republic, whose flag resource is named _do because "do" is a
		// reserved Java word and cannot be an R field.
		assertEquals(R.drawable._do, shadowOf(flag.getDrawable()).getCreatedFromResId());
		chooser = openFromPlayer(R.id.categorybutton);
		assertEquals("Channels/Categories", path(chooser));
		assertEquals("Latin,News,Pop,Rock", rows(chooser));
		row(chooser, 3).performClick();
		assertEquals("Channels/Categories/Rock", path(chooser));
		assertEquals("Northern Rock FM,Rock Nacional,Rock Sevilla", rows(chooser));
		search(chooser, "Nac");
		assertEquals("Rock Nacional", rows(chooser));
	}

	@Test
	public void fiveHundredStationsFoundAsksToRefineTheSearch() throws Exception {
		launch();
		// 500 copies of station 2 are added, named "Extra <name> i" and keeping its country and
		// category. Since a "Thames" search in the United Kingdom matches them, the country then
		// holds 503 stations.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(databasePath(), null, SQLiteDatabase.OPEN_READWRITE);
		// A single transaction commits all 500 inserts at once.
		db.beginTransaction();
		for (int i = 0; i < 500; i++)
			db.execSQL("INSERT INTO channels (name, description, country_id, category_id, custom_category_id, url, website, city, speed, player, android_ok)"
					+ " SELECT 'Extra ' || name || ' " + i + "', description, country_id, category_id, custom_category_id, url, website, city, speed, player, android_ok FROM channels WHERE _id = 2");
		db.setTransactionSuccessful();
		db.endTransaction();
		db.close();
		ShowChannelChooser chooser = openFromPlayer(R.id.countrybutton);
		row(chooser, 4).performClick();
		search(chooser, "Capital");
		assertEquals("Capital Pop London", rows(chooser));
		// A search that finds one station gives no warning.
		assertFalse(toasted(R.string.morethanfivehundred));
		search(chooser, "Thames");
		// "Thames" matches the original station and its 500 copies, 501 in all. The list shows 500
		// and warns that the search should be refined.
		assertEquals(500, list(chooser).getAdapter().getCount());
		assertTrue(toasted(R.string.morethanfivehundred));
	}

	@Test
	public void favoritesAreAddedAndRemovedFromThePlayerTheChooserMenuAndChannelInfo() throws Exception {
		saveData("last.dat", "3");
		launch();
		View favorite = player.findViewById(R.id.channelfavorite);
		// The button's tag holds the drawable id it shows, which is how its state is read.
		assertEquals(R.drawable.favoriteoff, favorite.getTag());
		favorite.performClick();
		assertEquals(R.drawable.favoriteon, favorite.getTag());
		assertTrue(RadioUtils.isFavorite(3));
		assertEquals("3", readData("favorites.dat"));
		assertTrue(toasted(R.string.addedtofavorites));
		favorite.performClick();
		assertEquals(R.drawable.favoriteoff, favorite.getTag());
		assertFalse(RadioUtils.isFavorite(3));
		// Removing the last favorite leaves favorites.dat empty, not deleted.
		assertEquals("", readData("favorites.dat"));

		player.findViewById(R.id.channelinfo).performClick();
		ShowChannelInfo info = open(ShowChannelInfo.class);
		info.findViewById(R.id.tofavorites).performClick();
		assertTrue(RadioUtils.isFavorite(3));
		assertEquals(R.drawable.favoriteon, shadowOf(((ImageView) info.findViewById(R.id.tofavorites)).getDrawable()).getCreatedFromResId());
		info.findViewById(R.id.tofavorites).performClick();
		assertFalse(RadioUtils.isFavorite(3));
		assertEquals("", readData("favorites.dat"));

		ShowChannelChooser chooser = openFromPlayer(R.id.countrybutton);
		// Row 3 of Countries is Spain, whose row 0 is station 5.
		row(chooser, 3).performClick();
		// Menu item 1 toggles the favorite. Its title reads Add or Remove according to the current
		// state.
		assertEquals("Play,Add to favorites,Information", menu(chooser, 0, 1));
		assertEquals("5", readData("favorites.dat"));
		assertEquals("Play,Remove from favorites,Information", menu(chooser, 0, 1));
		assertFalse(RadioUtils.isFavorite(5));
		assertEquals("", readData("favorites.dat"));
	}

	@Test
	public void channelInfoShowsDetailsFlagSharesOpensTheWebsiteAndPlays() throws Exception {
		saveData("last.dat", "9");
		launch();
		player.findViewById(R.id.channelinfo).performClick();
		ShowChannelInfo info = open(ShowChannelInfo.class);
		String details = "";
		for (int id : new int[] { R.id.channelname, R.id.channelcountry, R.id.channelcity, R.id.channelgenre, R.id.channeladdress, R.id.channelspeed, R.id.channelwebsite })
			details += ((TextView) info.findViewById(id)).getText() + "|";
		// The address shows the stream url that launch stored encrypted for every station.
		assertEquals("Merengue Santo Domingo|Dominican Republic|Santo Domingo|Latin|" + server.url("/stream") + "|128 kbps|http://www.merenguesd.example|", details);
		assertEquals(R.drawable._do, shadowOf(((ImageView) info.findViewById(R.id.channelinfocountryflag)).getDrawable()).getCreatedFromResId());
		assertEquals(View.GONE, info.findViewById(R.id.playnow).getVisibility());
		info.findViewById(R.id.share).performClick();
		Intent share = nextStarted();
		assertEquals(Intent.ACTION_CHOOSER, share.getAction());
		Intent send = share.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("Merengue Santo Domingo"));
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("Dominican Republic"));
		info.findViewById(R.id.channelwebsite).performClick();
		Intent site = nextStarted();
		assertEquals(Intent.ACTION_VIEW, site.getAction());
		assertEquals("http://www.merenguesd.example", site.getDataString());

		ShowChannelChooser chooser = openFromPlayer(R.id.countrybutton);
		row(chooser, 3).performClick();
		menu(chooser, 0, 2);
		info = open(ShowChannelInfo.class);
		assertEquals("Cadena Noticias", ((TextView) info.findViewById(R.id.channelname)).getText());
		info.findViewById(R.id.channelwebsite).performClick();
		// For this station, tapping the website starts nothing.
		assertNull(nextStarted());
		assertEquals(View.VISIBLE, info.findViewById(R.id.playnow).getVisibility());
		info.findViewById(R.id.playnow).performClick();
		Intent play = nextStarted();
		assertEquals(ShowPlayRadio.class.getName(), play.getComponent().getClassName());
		assertEquals(5, play.getIntExtra("channel_id", -1));
		assertTrue(info.isFinishing());
		// The manifest's singleTop hands the intent to the running player.
		playerController.newIntent(play);
		playsNow(5);
		assertEquals("Now playing Cadena Noticias from Spain", ((TextView) player.findViewById(R.id.messagescroller)).getText().toString());
		assertEquals(R.drawable.es, shadowOf(((ImageView) player.findViewById(R.id.radioflag)).getDrawable()).getCreatedFromResId());
		// Playing station 5 saves it as the last station and puts it at the head of the recents.
		assertEquals(5, RadioUtils.loadLastStation(player));
		RadioUtils.loadRecents(player);
		assertEquals(5, RadioUtils.recents.get(0).getId());
		// The notification's own intent only brings the player forward.
		playerController.newIntent(shadowOf(shadowOf(player.getSystemService(NotificationManager.class)).getNotification(1).contentIntent).getSavedIntent());
		// Idling runs any work the new intent posted before the checks.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(5, ShowPlayRadio.currentChannel.getId());
		assertTrue(PlayerHolder.isPlaying());
	}

	@Test
	public void chooserMenuPlaysTheLongPressedStation() throws Exception {
		saveData("last.dat", "3");
		launch();
		ShowChannelChooser chooser = openFromPlayer(R.id.categorybutton);
		row(chooser, 1).performClick();
		// Row 1 of Categories is News. Long-pressing its first station and choosing item 0 plays
		// it.
		menu(chooser, 0, 0);
		assertTrue(chooser.isFinishing());
		returnResult(chooser);
		playsNow(5);
		// The player's path keeps the category by its id (CATEGORY:2), not its name.
		assertEquals("Channels/Categories/CATEGORY:2", player.channelPath);
	}

	@Test
	public void channelListNeedsAFilterAndRecentsKeepTheLatestHundredOnce() throws Exception {
		launch();
		SQLiteDatabase db = SQLiteDatabase.openDatabase(databasePath(), null, SQLiteDatabase.OPEN_READONLY);
		try {
			DatabaseQueries.getChannels(db, -1, -1, "");
			// fail throws an AssertionError, which is not an Exception, so the catch below does
			// not swallow it.
			fail("an unfiltered channel list was returned");
		} catch (Exception refused) {
		}
		try {
			DatabaseQueries.getChannels(db, -1, -1, "Ro");
			fail("a filter too short to be applied returned an unfiltered list");
		} catch (Exception refused) {
		}
		// A filter of four letters is applied and finds the three Rock stations.
		assertEquals(3, DatabaseQueries.getChannels(db, -1, -1, "Rock").size());
		db.close();

		ArrayList<Channel> played = new ArrayList<Channel>();
		// 120 distinct ids, 1000 to 1119, are added in order, newest last.
		for (int i = 0; i < 120; i++) {
			Channel channel = new Channel();
			channel.setId(1000 + i);
			played.add(channel);
			RadioUtils.addToRecents(channel, player);
		}
		// Recents keep only the latest 100.
		assertEquals(100, RadioUtils.recents.size());
		// Re-adding 1050 moves it to the front without a duplicate: the size stays 100 and the
		// previous head, 1119, becomes second.
		RadioUtils.addToRecents(played.get(50), player);
		assertEquals(100, RadioUtils.recents.size());
		assertEquals(1050, RadioUtils.recents.get(0).getId());
		assertEquals(1119, RadioUtils.recents.get(1).getId());
		String saved = readData("recents.dat");
		assertTrue(saved.startsWith("1050,1119,1118,"));
		// substring(5) skips the leading "1050,", so any later 1050 would be a duplicate in the
		// saved file.
		assertFalse(saved.substring(5).contains("1050"));
	}
}
