package com.calteto.laradiola;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.ListView;
import android.widget.TextView;

import com.calteto.laradiola.free.R;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app in its host, as the README says: the splash as the launcher starts it, then the
 * player for a while, printing what they show. Not part of the test run (mvn -q test -Dtest=RunApp).
 */
public class RunApp extends AppHarness {

	@Test
	public void run() throws Exception {
		// A 6 s track length means the stream changes track several times during the run; the
		// refresh rate of 2 keeps the player polling often.
		server.trackMillis = 6000;
		RadioUtils.settings.setRefreshRate(2);
		// Registered before launch so the splash's status view is hooked as soon as it is created.
		RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(new PrintSplashSteps());
		launch();
		for (int i = 0; i < 3; i++)
			server.addMessage(ShowPlayRadio.currentChannel.getId(), "Listener " + (i + 1), "Hello from message " + (i + 1));
		// Five reports, at 0, 5, 10, 15 and 20 s. Each follows 50 steps that advance the looper
		// 100 ms and also sleep 100 ms of real time, so background fetches can finish.
		for (int second = 0; second <= 20; second += 5) {
			for (int i = 0; i < 50; i++) {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
				Thread.sleep(100);
			}
			System.out.println("-- player after " + second + " s");
			System.out.println("station:     " + ShowPlayRadio.currentChannel.getName() + " (playing: " + PlayerHolder.isPlaying() + ")");
			System.out.println("scroller:    " + text(R.id.messagescroller));
			System.out.println("now playing: " + text(R.id.tracktitle) + " / " + text(R.id.trackartist));
			ListView messages = (ListView) player.findViewById(R.id.messages);
			for (int row = 0; row < messages.getAdapter().getCount(); row++) {
				MessageItem m = (MessageItem) messages.getAdapter().getItem(row);
				System.out.println("message:     " + m.getAuthor() + ": " + m.getText());
			}
		}
		// Shows the server's current title, to compare with the last now-playing line.
		System.out.println("stream now:  " + server.currentTitle());
	}

	String text(int id) {
		return ((TextView) player.findViewById(id)).getText().toString();
	}

	/** Prints each status text the splash shows. */
	static class PrintSplashSteps implements Application.ActivityLifecycleCallbacks {
		/**
		 * Post-created runs after onCreate, so the splash's layout and status view already exist;
		 * other activities are ignored.
		 */
		public void onActivityPostCreated(Activity activity, Bundle state) {
			if (!(activity instanceof ShowSplashScreen))
				return;
			((TextView) activity.findViewById(R.id.splashstatus)).addTextChangedListener(new TextWatcher() {
				public void afterTextChanged(Editable s) {
					System.out.println("splash:      " + s);
				}
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
				public void onTextChanged(CharSequence s, int start, int before, int count) {}
			});
		}
		/**
		 * The remaining callbacks are required by the interface and do nothing.
		 */
		public void onActivityCreated(Activity activity, Bundle state) {}
		public void onActivityStarted(Activity activity) {}
		public void onActivityResumed(Activity activity) {}
		public void onActivityPaused(Activity activity) {}
		public void onActivityStopped(Activity activity) {}
		public void onActivitySaveInstanceState(Activity activity, Bundle state) {}
		public void onActivityDestroyed(Activity activity) {}
	}
}
