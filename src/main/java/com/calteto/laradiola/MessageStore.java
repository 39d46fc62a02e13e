package com.calteto.laradiola;

import android.os.Handler;

import com.squareup.okhttp.Request;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Keeps the messages the player's list shows. Its own background worker fetches the current
 * station's messages from the server every refresh period, and at once when the station changes,
 * while receiving is on in the settings. The list is changed only on the handler's thread, since
 * the list's adapter reads it there.
 */
public class MessageStore extends Thread {
	static ArrayList<MessageItem> messages = new ArrayList<MessageItem>();
	// "id/type" of the messages deleted while the app runs, kept out of the list when fetched again.
	static HashSet<String> deleted = new HashSet<String>();
	Handler handler;
	volatile boolean running = true;

	public MessageStore(Handler handler) {
		this.handler = handler;
		setDaemon(true);
		start();
	}

	public void setRunning(boolean running) {
		this.running = running;
	}

	public static MessageItem findMessage(int id, int type) {
		for (MessageItem message : messages) {
			if (message.getId() == id && message.getType() == type) return message;
		}
		return null;
	}

	public static boolean deleteMessage(int id, int type) {
		boolean removed = messages.remove(findMessage(id, type));
		if (removed) deleted.add(id + "/" + type);
		return removed;
	}

	@Override
	public void run() {
		int fetchedChannelId = -1;
		long nextFetch = 0;
		while (running) {
			Channel channel = ShowPlayRadio.currentChannel;
			if (channel != null && RadioUtils.settings.isReceiveUserMessages()
					&& (channel.getId() != fetchedChannelId || System.currentTimeMillis() >= nextFetch)) {
				fetchedChannelId = channel.getId();
				nextFetch = System.currentTimeMillis() + RadioUtils.settings.getRefreshRate() * 1000L;
				try {
					fetch(channel.getId());
				} catch (Exception e) {
				}
			}
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
			}
		}
	}

	private void fetch(int channelId) throws Exception {
		Request request = new Request.Builder().url(RadioUtils.appCallUrl + "&action=getmessages&channel=" + channelId).build();
		JSONArray list = new JSONArray(HttpClientHolder.getClient().newCall(request).execute().body().string());
		ArrayList<MessageItem> received = new ArrayList<MessageItem>();
		for (int i = 0; i < list.length(); i++) {
			JSONObject m = list.getJSONObject(i);
			received.add(new MessageItem(m.getInt("id"), m.getLong("time"), m.getInt("type"), m.getString("author"),
					m.getString("text"), m.getInt("channel"), m.getString("image")));
		}
		addMessages(handler, received);
	}

	/**
	 * Adds, on the handler's thread, the messages not in the list yet nor deleted, then has the list refreshed.
	 */
	static void addMessages(final Handler handler, final List<MessageItem> received) {
		handler.post(new Runnable() {
			public void run() {
				boolean added = false;
				for (MessageItem message : received) {
					if (findMessage(message.getId(), message.getType()) == null
							&& !deleted.contains(message.getId() + "/" + message.getType())) {
						messages.add(message);
						added = true;
					}
				}
				if (added) RadioUtils.notifyHandler(handler, "message", "refreshmessages");
			}
		});
	}
}
