package com.calteto.laradiola;

import android.app.Activity;
import android.os.Handler;

import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import org.json.JSONObject;

import java.net.URLEncoder;
import java.util.Collections;

import okio.BufferedSource;

/**
 * Follows the playing station's stream. Its own background worker reads the stream's ICY
 * metadata ("StreamTitle='Artist - Title';"), and on every new track looks the track and artist
 * up on the server and sends the handler "updatetrackdata". A known artist also gets one artist
 * message in the player's list.
 */
public class MetadataFetcher extends Thread {
	Handler handler;
	volatile boolean running = true;
	volatile String streamUrl = "";

	public MetadataFetcher(Handler handler, Activity activity) {
		this.handler = handler;
		setDaemon(true);
		start();
	}

	public void setRunning(boolean running) {
		this.running = running;
	}

	/**
	 * The worker leaves the stream it reads and connects to this one.
	 */
	public void setUrl(String url) {
		streamUrl = url;
	}

	/**
	 * Full adds the track's description. Fields the server does not know stay "".
	 */
	public static Message2 getTrackInfo(String title, String artist, boolean full) {
		JSONObject track = lookUp(RadioUtils.lraUrl, "title", title, "artist", artist, "full", full ? "1" : "0");
		Message2 info = new Message2();
		info.setId(track.optString("id"));
		info.setTitle(track.optString("title"));
		info.setAuthor(track.optString("artist"));
		info.setImage(track.optString("image"));
		info.setDetails(track.optString("description"));
		return info;
	}

	/**
	 * Full adds the artist's description. Fields the server does not know stay "".
	 */
	public static ArtistInfo getArtistInfo(String artist, boolean full) {
		JSONObject found = lookUp(RadioUtils.aphUrl, "artist", artist, "full", full ? "1" : "0");
		ArtistInfo info = new ArtistInfo();
		info.name = found.optString("name");
		info.imageUrl = found.optString("image");
		info.description = found.optString("description");
		return info;
	}

	/**
	 * Asks the server with the given name/value pairs. Any failure, an unknown name included,
	 * gives an empty object.
	 */
	private static JSONObject lookUp(String url, String... params) {
		try {
			for (int i = 0; i + 1 < params.length; i += 2)
				url += (i == 0 ? "?" : "&") + params[i] + "=" + URLEncoder.encode(params[i + 1], "UTF-8");
			Request request = new Request.Builder().url(url).build();
			return new JSONObject(HttpClientHolder.getClient().newCall(request).execute().body().string());
		} catch (Exception e) {
			return new JSONObject();
		}
	}

	@Override
	public void run() {
		while (running) {
			String url = streamUrl;
			if (!url.equals("")) {
				try {
					readMetadata(url);
				} catch (Exception e) {
				}
			}
			// Waits before connecting again, unless another station starts meanwhile.
			for (int i = 0; i < 10 && running && url.equals(streamUrl); i++) {
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
				}
			}
		}
	}

	/**
	 * Every icy-metaint bytes of audio come one length byte n and n * 16 bytes of metadata. A
	 * stream without metadata ends here at once.
	 */
	private void readMetadata(String url) throws Exception {
		Request request = new Request.Builder().url(url).header("Icy-MetaData", "1").build();
		Response response = HttpClientHolder.getClient().newCall(request).execute();
		BufferedSource stream = response.body().source();
		try {
			int metaInt = Integer.parseInt(response.header("icy-metaint"));
			String lastTitle = "";
			while (running && url.equals(streamUrl)) {
				stream.skip(metaInt);
				String metadata = stream.readUtf8((stream.readByte() & 0xff) * 16);
				int start = metadata.indexOf("StreamTitle='");
				int end = metadata.indexOf("';", start);
				if (start != -1 && end != -1 && !metadata.substring(start + 13, end).equals(lastTitle)) {
					lastTitle = metadata.substring(start + 13, end);
					newTrack(lastTitle, url);
				}
			}
		} finally {
			stream.close();
		}
	}

	private void newTrack(String streamTitle, String url) {
		int dash = streamTitle.indexOf(" - ");
		String artistName = dash == -1 ? "" : streamTitle.substring(0, dash);
		String title = streamTitle.substring(dash == -1 ? 0 : dash + 3);
		JSONObject track = lookUp(RadioUtils.lraUrl, "title", title, "artist", artistName, "full", "0");
		JSONObject artist = lookUp(RadioUtils.aphUrl, "artist", artistName, "full", "0");
		// A fetcher stopped, or moved to another station, during the look-ups sends nothing.
		if (!running || !url.equals(streamUrl)) return;
		RadioUtils.notifyHandler(handler, "message", "updatetrackdata",
				"lastTrackTitle", title, "lastArtist", artistName,
				"lastTrackId", track.optString("id"), "lastTrackImageUrl", track.optString("image"),
				"lastArtistId", artist.optString("id"), "lastArtistImageUrl", artist.optString("image"),
				"lastTrackLyrics", track.optString("lyrics"));
		if (artist.has("id")) {
			Channel channel = ShowPlayRadio.currentChannel;
			MessageStore.addMessages(handler, Collections.singletonList(new MessageItem(artist.optInt("id"),
					System.currentTimeMillis(), 1, artistName, title, channel == null ? -1 : channel.getId(), artist.optString("image"))));
		}
	}
}
