package com.calteto.laradiola;

import android.app.Activity;
import android.os.Handler;

import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

/**
 * Posts a listener's message to the server for its station, then answers the handler with the
 * "tag" "finish" when the server took it or "error" otherwise.
 */
public class SendMessageThread extends Thread {
	Handler handler;
	MessageItem message;

	public SendMessageThread(Handler handler, Activity activity, MessageItem message) {
		this.handler = handler;
		this.message = message;
	}

	@Override
	public void run() {
		String tag = "error";
		try {
			Request request = new Request.Builder()
				.url(RadioUtils.appCallUrl + "&action=sendmessage")
				.post(new FormEncodingBuilder()
					.add("author", message.getAuthor())
					.add("text", message.getText())
					.add("channel", "" + message.getChannelId())
					.build())
				.build();
			Response response = HttpClientHolder.getClient().newCall(request).execute();
			response.body().close();
			if (response.isSuccessful()) tag = "finish";
		} catch (Exception e) {
		}
		RadioUtils.notifyHandler(handler, "tag", tag);
	}
}
