/*
 * Runs the main player screen of a radio app: it loads a station from the local database into the
 * shared player from PlayerHolder, starts it once asynchronous preparation ends, and keeps the
 * controls, the six preset buttons, the volume bar and an ongoing notification in step with that
 * player. Station changes come from the start intent, onNewIntent, onActivityResult, the presets
 * and the load-error fallback, and all of them go through playChannel and loadChannel. Helpers
 * built in onCreate report back through one Handler whose messages update track art, refresh the
 * message list or end playback. Play, pause and mute state live in view tags that isPaused,
 * isMuted, onClick and the notification read. The current channel object is set only when
 * preparation succeeds. Exit paths stop playback, release the helpers and cancel the notification
 * before finishing.
 */
package com.calteto.laradiola;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RemoteViews;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.google.analytics.tracking.android.EasyTracker;
import com.calteto.laradiola.free.R;
import com.ralrodex.admanager.InterstitialListener;
import com.ralrodex.admanager.ShowAppWall;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Extends the ad manager's InterstitialListener, so ad setup and onInterstitialClosed come from
 * it. It is also its own click, list item, checked-change and seek bar listener, and onClick and
 * onCheckedChanged tell the sources apart by comparing the view with these fields.
 */
public class ShowPlayRadio extends InterstitialListener implements OnClickListener, OnItemClickListener, OnCheckedChangeListener, SeekBar.OnSeekBarChangeListener {

	ImageView menuButton = null;
	ImageView shareButton = null;
	ImageView lyricsButton = null;
	ImageView minimizeButton = null;
	ImageView sleepImage = null;
	/**
	 * Range is 0 to the music stream's maximum, set in onCreate, so progress is a stream volume
	 * index.
	 */
	SeekBar volumeBar;
	private AudioManager audio;
	VolumeObserver volumeObserver;
	/**
	 * Stream volume captured by muteStream and put back by unmuteStream; it is 0 until the first
	 * mute.
	 */
	int savedVolume;

	LinearLayout console;
	ViewGroup.LayoutParams consoleLayoutParams;

	TextView channelsButton = null;
	TextView countryButton = null;
	TextView categoryButton = null;
	TextView favoritesButton = null;
	TextView recentsButton = null;
	TextView proButton = null;
	ImageView radioFlag;

	ImageButton recButton, playInBackgroundButton;
	ImageButton playPauseButton, muteButton, favoriteButton, infoButton, 
			emptyButton, settingsButton, rateButton, loveButton, messageButton, 
			paintButton, pulseToggle;

	LinearLayout playMainLayout;

	/**
	 * Index i of these buttons pairs with RadioUtils.presets[i] in selectPreset and
	 * onCheckedChanged.
	 */
	RadioButton[] presetButtons = new RadioButton[6];
	/**
	 * Checkbox that turns preset save mode on; while it is on, tapping a preset stores the current
	 * station in that slot instead of playing it.
	 */
	CheckBox mPlusCheck;
	RadioGroup presetsGroup;

	Typeface fontTypeface;
	LinearLayout backgroundLayout;
	VuMeterView vuMeter;

	ProgressBar progressBar;
	FrameLayout ulCorner;
	LinearLayout trackInfoLayout;
	ImageView trackImage;
	TextView trackTitleView, trackArtistView, trackLyricsView;

	TextView messageScroller;

	ViewFlipper flipper;
	
	/**
	 * Static, so it outlives this activity instance while the process runs. It is set from the
	 * start intent in onCreate, set to the loaded id in onPrepared, and reset to -1 when a load
	 * fails; -1 means no station.
	 */
	private static int currentChannelId = -1;
	/**
	 * Channel whose stream last prepared; null before that and after a load that throws before
	 * prepareAsync. Info, message, favorite and several other actions check it for null first.
	 */
	static Channel currentChannel = null;

	ListView messagesList;

	MessageAdapter messageAdapter;

	/**
	 * These helpers are created in onCreate with messageHandler, told to stop and nulled by
	 * releaseResources.
	 */
	SleepTimer sleepTimer;
	MessageStore messageStore;
	MetadataFetcher trackReporter;
	StatusPoller presetBlinker;

	/**
	 * The running recorder, or null. showStatusMessage sets it back to null when a recording ends,
	 * so the rec button starts a new one next time.
	 */
	RecorderTask recorderTask = null;
	/**
	 * Stream URL of the last load, handed to the metadata fetcher once that stream has prepared.
	 */
	String currentStreamUrl = "";

	int lastPosition = -1;
	/**
	 * Track fields filled from the "updatetrackdata" message and shown by updateTrackArt, the
	 * lyrics dialog and the artist screen; an empty string means no data.
	 */
	String trackTitle = "";
	String trackLyrics = "";
	String artistName = "";
	String trackId = "";
	String trackImageUrl = "";
	String artistId = "";
	String artistImageUrl = "";
	/**
	 * True while the screen is starting on the last played station. It hides the spinner, and on a
	 * load error it makes the screen fall back once to a random station instead of showing a toast.
	 */
	boolean pendingAutoStart = false;

	private void showProgress() {
		progressBar.setVisibility(View.VISIBLE);
	}

	private void hideProgress() {
		progressBar.setVisibility(View.INVISIBLE);
	}

	/**
	 * Can be called from any thread, since the work is posted to the UI thread. The selection is
	 * posted again on the list so it runs after the list has taken the new data, which scrolls to
	 * the newest message; with an empty adapter the index passed is -1.
	 */
	private void refreshMessages() {
		runOnUiThread(new Runnable() {
			public void run() {
				messageAdapter.notifyDataSetChanged();
				messagesList.post(new Runnable() {
					public void run() {
						messagesList.setSelection(messageAdapter.getCount() - 1);
					}
				});
				// A marquee TextView scrolls only while selected, so this keeps the channel
				// message scrolling.
				messageScroller.setSelected(true);
			}
		});
	}

	/**
	 * Stops the player, then sends the launcher's home intent in a new task; this activity is not
	 * finished, so it stays in the back stack.
	 */
	private void goHome() {
		stopPlayback();
		Intent startMain = new Intent(Intent.ACTION_MAIN);
		startMain.addCategory(Intent.CATEGORY_HOME);
		startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(startMain);
		RadioUtils.showToast(ShowPlayRadio.this, getString(R.string.playbakground), Toast.LENGTH_LONG);
	}

	/**
	 * Id 1 is the id showNotification posts under, so this removes the player notification; static
	 * so any Context can call it.
	 */
	public static void cancelNotification(Context context) {
		NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(1);
	}
	
	/**
	 * Looks the id up in the database, points the shared player at the station's first URL and
	 * starts asynchronous preparation; the UI, the current station and the history change only in
	 * onPrepared. Any exception in the lookup leaves channel null, and then the method only sets
	 * the id to -1 and returns, with no toast.
	 */
	private void loadChannel(int channelId) {		
		final int id = channelId;
		DatabaseHelper dbh = new DatabaseHelper(this);
		SQLiteDatabase db = dbh.getWritableDatabase();
		Channel channel= null;
		try {
			channel = DatabaseQueries.getChannel(db, id);
		} catch (Exception e) {
		} finally {
			// Closing in finally closes the database even when the query throws.
			db.close();
		}
		if (channel == null) { 
			currentChannelId = -1;
			return;
		}
		// The shared player is reset before a new data source is set, since MediaPlayer accepts
		// setDataSource only in its idle state.
		PlayerHolder.resetPlayer();
		try {
			// Only the first URL of the channel is tried; a failure here or in the next calls
			// lands in the catch at the end.
			currentStreamUrl = channel.getUrlList().elementAt(0); 					
			PlayerHolder.getOrCreatePlayer().setDataSource(this, Uri.parse(currentStreamUrl));
			// The stream type is set before prepareAsync, as MediaPlayer requires.
			PlayerHolder.getOrCreatePlayer().setAudioStreamType(AudioManager.STREAM_MUSIC);
			
			// The automatic startup load runs without the spinner.
			if (!pendingAutoStart)
				showProgress();
			
			final Channel finalChannel = channel;
			
			// Runs once the stream has buffered enough to play. A load that never prepares leaves
			// the previous station as currentChannel.
			PlayerHolder.getOrCreatePlayer().setOnPreparedListener(new OnPreparedListener() {
				public void onPrepared(MediaPlayer mp) {					
					hideProgress();
					if (mp != null) {
						currentChannelId = id;
						currentChannel = finalChannel;
						// The prefix string holds #channelname# and #channelcountry# placeholders,
						// filled in turn from the channel and its country.
						String msg = getResources().getString(R.string.channelmessageprefix).replace("#channelname#", currentChannel.getName());
						Country country = RadioUtils.findCountry(currentChannel.getCountryId());
						msg = msg.replace("#channelcountry#", country.getName());
						messageScroller.setText(msg);
						// "do" is a Java keyword, so that flag resource is named "_do".
						String acronym = country.getAcronym().toLowerCase().equals("do") ? "_do" : country.getAcronym().toLowerCase();
						int flagId = RadioUtils.getDrawableId(ShowPlayRadio.this, acronym); 
						try {
							// If the flag lookup throws, the _unknown flag is shown instead.
							radioFlag.setImageDrawable(getResources().getDrawable(flagId));
						} catch(Exception e) {
							radioFlag.setImageDrawable(getResources().getDrawable(R.drawable._unknown));
						}
						// The tag mirrors the icon because onClick reads the tag to choose between
						// adding and removing a favorite.
						if (RadioUtils.isFavorite(id)) {							
							favoriteButton.setImageResource(R.drawable.favoriteon);
							favoriteButton.setTag(R.drawable.favoriteon);							
						} else {							
							favoriteButton.setImageResource(R.drawable.favoriteoff);
							favoriteButton.setTag(R.drawable.favoriteoff);
						}						
						// Checks the preset that holds this id, if any, with its listener detached
						// so no second load starts.
						selectPreset(id);
						PlayerHolder.markPrepared();
						PlayerHolder.getActivePlayer().start();	
						startVuMeter();
						// The automatic startup load is done.
						pendingAutoStart = false;
						// The station is stored as last played and added to recents only after it
						// has prepared, so a failed load never enters either.
						RadioUtils.saveLast(currentChannel.getId(), ShowPlayRadio.this);						
						RadioUtils.addToRecents(currentChannel, ShowPlayRadio.this);
						trackReporter.setUrl(currentStreamUrl);
						// Posted with an empty track line; track text and image arrive with the
						// "updatetrackdata" message.
						showNotification(currentChannel.getName(), "", "");
					}
				}
			});
			
			// Returning true marks the error as handled, so MediaPlayer does not go on to call a
			// completion listener.
			PlayerHolder.getOrCreatePlayer().setOnErrorListener(new OnErrorListener() {
				public boolean onError(MediaPlayer mp, int what, int extra) {
					hideProgress();
					StationReporter stationReporter = new StationReporter(ShowPlayRadio.this, id);
					stationReporter.start();	
					// On a user load, the user gets a toast. During the automatic startup load,
					// one random station of the database is tried instead; its own failure gets
					// the toast.
					if (!pendingAutoStart) {
						RadioUtils.showToast(ShowPlayRadio.this, getString(R.string.errorloadingchannel), Toast.LENGTH_SHORT);
						hideProgress();						
					} else {
						// pendingAutoStart is still true during this nested playChannel call, so
						// the fallback load also runs without the spinner. The flag is cleared
						// right after, and the fallback's own error arrives later through this
						// listener and takes the toast branch.
						Channel station = RadioUtils.readStationFromDb(ShowPlayRadio.this);
						if (station != null)
							playChannel(station.getId(), false);
						else hideProgress();						
						pendingAutoStart = false;
					}
					return true;
				}
			});	
			
			// Returns at once; onPrepared or onError runs later as a callback.
			PlayerHolder.getOrCreatePlayer().prepareAsync();
		} catch (Exception e) {
			// Failures before prepareAsync land here: the id is reported, a toast is shown and the
			// current station is cleared.
			hideProgress();
			StationReporter stationReporter = new StationReporter(ShowPlayRadio.this, id);
			stationReporter.start();
			RadioUtils.showToast(ShowPlayRadio.this, getString(R.string.errorloadingchannel), Toast.LENGTH_SHORT);							
			currentChannelId = -1;
			currentChannel = null;
		}
	}
	
	public void openAbout() {
		startActivity(new Intent(this, ShowAboutBox.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));	
	}
	
	/**
	 * Does nothing without a current channel; the info screen gets the channel id and an
	 * allow_play value of 0.
	 */
	public void openChannelInfo() {
		if (currentChannel != null) {
			Intent intent = new Intent(this, ShowChannelInfo.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);	  
			intent.putExtra("channel_id", currentChannel.getId());
			intent.putExtra("allow_play", 0);
			startActivity(intent);
		}
	}
	
	/**
	 * Cancels the timer, puts the radio icon back in place of the sleep icon and marks the main
	 * layout for a new layout pass.
	 */
	public void cancelSleepTimer() {
		sleepTimer.cancel();
		sleepImage.setImageDrawable(getResources().getDrawable(R.drawable.radioicon));
		playMainLayout.forceLayout();
		RadioUtils.showToast(ShowPlayRadio.this, getResources().getString(R.string.sleeptimerdeactivated), Toast.LENGTH_SHORT);
	}
	
	/**
	 * Paused means the play/pause tag holds the play drawable id, the icon offered while paused.
	 * The tag is a boxed Integer, so equals compares the ids by value.
	 */
	public boolean isPaused() {
		return playPauseButton.getTag().equals(R.drawable.play);
	}
	
	/**
	 * Each call flips every preset between the yellow and the black background and flips its tag
	 * between "off" and "on", so repeated calls make the presets blink. Work is posted to the UI
	 * thread, so any thread can call it.
	 */
	public void updatePresetButtons() {
		runOnUiThread(new Runnable() {
			public void run() {
				for (int i = 0; i < presetButtons.length; i++) {
					if (presetButtons[i].getTag().equals("off")) {
						presetButtons[i].setBackgroundDrawable(getResources().
								getDrawable(R.drawable.roundedallyellowunchecked));															
						presetButtons[i].setTag("on");						
					} else {
						presetButtons[i].setBackgroundDrawable(getResources().
								getDrawable(R.drawable.roundedallblackchecked));
						presetButtons[i].setTag("off");
					}
					presetButtons[i].invalidate();
				}								
			}
		});		
	}
	
	/**
	 * Sets the static save flag that onCheckedChanged reads to store rather than play a preset.
	 */
	public void enablePresetSave() {
		StatusPoller.setActive(true);
	}
	
	/**
	 * Clears the save flag, then on the UI thread puts the black tab background on every preset,
	 * unchecks the save checkbox and reselects the preset of the current station.
	 */
	public void disablePresetSave() {
		StatusPoller.setActive(false);
		runOnUiThread(new Runnable() {
			public void run() {
				for (int i = 0; i < presetButtons.length; i++) {
					presetButtons[i].setBackgroundDrawable(getResources().getDrawable(R.drawable.blacktab));						
					presetButtons[i].invalidate();
				}			
				// The listener is detached while unchecking so onCheckedChanged does not run and
				// call this method again.
				mPlusCheck.setOnCheckedChangeListener(null);
				mPlusCheck.setChecked(false);
				mPlusCheck.invalidate();
				mPlusCheck.setOnCheckedChangeListener(ShowPlayRadio.this);
				selectPreset(currentChannelId);
			}
		});
	}
	
	/**
	 * Three choices: the yes image cancels the notification and goes on to the rating prompt and
	 * exit, the third button sends the app home while it keeps running, and the no image only
	 * closes the dialog.
	 */
	public void showExitDialog() {		
        final Dialog dialog = new Dialog(ShowPlayRadio.this, android.R.style.Theme_Translucent_NoTitleBar);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialogthreeoptionsbig);
		TextView prompt = (TextView) dialog.findViewById(R.id.dialogmessagetext);
		prompt.setTypeface(fontTypeface);
		ImageView yesButton = (ImageView)dialog.findViewById(R.id.confirmyes);
		ImageView noButton = (ImageView)dialog.findViewById(R.id.confirmno);
		Button homeButton = (Button)dialog.findViewById(R.id.thirdoption);
		homeButton.setTypeface(fontTypeface);
		yesButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
				cancelNotification(ShowPlayRadio.this);
				showRatingDialog();
			}
		});
		homeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
				goHome();
			}
		});		
		noButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();								
			}
		});		
		dialog.show(); 
	}
	
	/**
	 * Until the app is rated, every confirmed exit asks for a rating; both answers end in
	 * exitApp(false), and yes first records the rating and opens the store page. Once rated, the
	 * exit asks for an ad, which exitApp still skips in the pro version.
	 */
	public void showRatingDialog() {
		if (!RadioUtils.stats.isRated()) {
			final Dialog dialog = new Dialog(ShowPlayRadio.this, android.R.style.Theme_Translucent_NoTitleBar);
	        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
	        dialog.setContentView(R.layout.dialogconfirm);
			TextView prompt = (TextView)dialog.findViewById(R.id.confirmmessage);
			fontTypeface = Typeface.createFromAsset(getAssets(), "fonts/cd.ttf");
			TextView title = (TextView)dialog.findViewById(R.id.title);
			title.setTypeface(fontTypeface);
			prompt.setTypeface(fontTypeface);
			prompt.setText(getString(R.string.ratingrequest));
			ImageView yesButton = (ImageView)dialog.findViewById(R.id.confirmyes);
			ImageView noButton = (ImageView)dialog.findViewById(R.id.confirmno);
			yesButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					dialog.dismiss();
					Intent goMarket = new Intent(Intent.ACTION_VIEW);
					goMarket.setData(Uri.parse(RadioUtils.getMarketUrl(ShowPlayRadio.this))); 
					// The rated flag is saved before the store opens and the app exits, so later
					// exits skip this dialog.
					RadioUtils.stats.setRated(true);
					RadioUtils.saveStats(ShowPlayRadio.this);
					startActivity(goMarket);
					exitApp(false);
				}
			});
			noButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					dialog.dismiss();
					exitApp(false);
				}
			});
			// Not cancelable, so back cannot dismiss it; one of the two exits must be chosen.
			dialog.setCancelable(false);
			dialog.show(); 
		} else exitApp(true);
	}
	
	/**
	 * Back never leaves directly; it always opens the exit dialog.
	 */
	@Override
    public void onBackPressed() {
		showExitDialog();	    
	}
	
	/**
	 * A positive volume while muted unmutes first: setVolumeUnmuted clears the mute tag and calls
	 * back here, and that nested call skips this branch because isMuted is then false. Example:
	 * muted and volume 5 gives two calls, each setting stream and bar to 5. setProgress also fires
	 * onProgressChanged, which sets the same volume once more.
	 */
	public void setVolume(int volume) {
		try {
			if (volume > 0 && isMuted())
				setVolumeUnmuted(volume);
			audio.setStreamVolume(AudioManager.STREAM_MUSIC,
					volume, 0);		
			volumeBar.setProgress(volume);	
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	public void stopVuMeter() {
		// Hide the meter only while it is active.
		if (vuMeter.getState() == VuMeterView.STATE_PULSING) {
			vuMeter.setVisibility(View.GONE);
			vuMeter.invalidate();
			try {			
				vuMeter.stopPulse(true);
			} catch (Exception e) { 
				e.printStackTrace();
			}
		}
	}
	
	public void startVuMeter() {
		// Show the meter only if the pulse setting is on and it is not active yet.
		if (RadioUtils.settings.isPulseEnabled() && vuMeter.getState() != VuMeterView.STATE_PULSING) {
			vuMeter.setVisibility(View.VISIBLE);
			vuMeter.invalidate();
			try {
				vuMeter.startPulse(true);
			} catch (Exception e) { 
				e.printStackTrace();
			}
		}
	}

	/**
	 * Receives the broadcasts from the notification's buttons. Play/pause goes through the same
	 * onClick path as a tap, so tag, player and icon stay in step, and the notification is then
	 * redrawn with the new icon.
	 */
	private BroadcastReceiver controlReceiver = new BroadcastReceiver() {
		@SuppressLint("NewApi")
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equalsIgnoreCase("ACTION_PLAYPAUSE")) {
				// callOnClick exists only from API level 15; older systems use performClick.
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
				playPauseButton.callOnClick();
				else	playPauseButton.performClick();
				showNotification(currentChannel != null ? currentChannel.getName() : "", "", "");				
			} else if (action.equalsIgnoreCase("ACTION_QUIT")) {
				exitApp(false);
			}
		}
	};

	/**
	 * Every station change goes through here. The load is asynchronous, so the message list is
	 * refreshed before the new station actually plays.
	 */
	public void playChannel(int channelId, boolean show) {
		loadChannel(channelId);
		refreshMessages();
	}
	
	/**
	 * When the track block is showing, it fades out, and the fade-in started at its end swaps in
	 * the new texts and image as it begins, so the change happens between the two fades. When the
	 * block is hidden, it is shown, filled directly and faded in.
	 */
	public void updateTrackArt(String imageUrl) {
		final String url = imageUrl;
		final Animation fadeOut = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fadeout);
		final Animation fadeIn = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fadein);			
		fadeIn.setAnimationListener(new AnimationListener() {
			public void onAnimationEnd(Animation animation) { }
			public void onAnimationRepeat(Animation animation) { }
			public void onAnimationStart(Animation animation) {
				// The lyrics button and text are shown only when the lyrics are non-empty.
				if (!trackLyrics.equals("")) {
					lyricsButton.setVisibility(View.VISIBLE);
					trackLyricsView.setVisibility(View.VISIBLE);
				} else {
					lyricsButton.setVisibility(View.GONE);
					trackLyricsView.setVisibility(View.GONE);
				}
				trackArtistView.setText(artistName);
				trackTitleView.setText(trackTitle);				
				trackLyricsView.setText(trackLyrics);	
				trackLyricsView.invalidate();
				trackArtistView.setSelected(true);
				trackTitleView.setSelected(true);
				trackLyricsView.setSelected(true);			
				// Picasso loads the URL with the big app icon as placeholder and error image; an
				// empty URL loads the icon itself.
				if (!url.equals("")) {												
					Picasso
					   .with(ShowPlayRadio.this)
					   .load(url)					   
					   .placeholder(getResources().getDrawable(R.drawable.laradiolaiconbig))
					   .error(getResources().getDrawable(R.drawable.laradiolaiconbig))				   
					   .into(trackImage);	
				} else {
					Picasso
					   .with(ShowPlayRadio.this)
					   .load(R.drawable.laradiolaiconbig)					   
					   .placeholder(getResources().getDrawable(R.drawable.laradiolaiconbig))
					   .error(getResources().getDrawable(R.drawable.laradiolaiconbig))				   
					   .into(trackImage);	
				}							
			}					
		});		
		fadeOut.setAnimationListener(new AnimationListener() {
			public void onAnimationEnd(Animation animation) {			
				trackInfoLayout.startAnimation(fadeIn);		
			}
			public void onAnimationRepeat(Animation animation) {}
			public void onAnimationStart(Animation animation) {}					
		});
		if (trackInfoLayout.getVisibility() == View.VISIBLE) {
			trackInfoLayout.startAnimation(fadeOut);
		} else	{
			// This branch also starts fadeIn, whose listener above runs again as it starts, so
			// texts and image are set a second time and the lyrics visibility is applied there.
			trackInfoLayout.setVisibility(View.VISIBLE);
			trackArtistView.setText(this.artistName);									
			trackTitleView.setText(trackTitle);
			trackLyricsView.setText(trackLyrics);
			trackArtistView.setSelected(true);
			trackTitleView.setSelected(true);
			trackLyricsView.setSelected(true);
			if (!imageUrl.equals("")) {
				Picasso
				   .with(ShowPlayRadio.this)
				   .load(imageUrl)					   
				   .placeholder(getResources().getDrawable(R.drawable.laradiolaiconbig))
				   .error(getResources().getDrawable(R.drawable.laradiolaiconbig))				   
				   .into(trackImage);	
			} else Picasso
			   .with(ShowPlayRadio.this)
			   .load(R.drawable.laradiolaiconbig)					   
			   .placeholder(getResources().getDrawable(R.drawable.laradiolaiconbig))
			   .error(getResources().getDrawable(R.drawable.laradiolaiconbig))				   
			   .into(trackImage);	
			trackInfoLayout.startAnimation(fadeIn);
		}			
	}
	
	/**
	 * Builds and reposts the ongoing notification under id 1 on each call, with the station name,
	 * a track line, the play or pause icon chosen by isPaused and an optional track image.
	 */
	public void showNotification(String stationName, String trackInfo, String imageUrl) {
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = new Notification(R.drawable.status, null, System.currentTimeMillis());		
		RemoteViews notificationView = new RemoteViews(this.getPackageName(), R.layout.notificationplayer);
		notificationView.setTextViewText(R.id.radio, stationName);
		notificationView.setTextViewText(R.id.track, trackInfo);
		if (isPaused()) 
			notificationView.setImageViewResource(R.id.playpause, R.drawable.play);
		else notificationView.setImageViewResource(R.id.playpause, R.drawable.pause);		
		// Tapping the notification brings this activity back; SINGLE_TOP with CLEAR_TOP hands the
		// intent to the running instance through onNewIntent instead of creating a new one.
		Intent notificationIntent = new Intent(this, ShowPlayRadio.class);	
		notificationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
		notification.contentView = notificationView;
		notification.contentIntent = contentIntent;
		// Ongoing and no-clear, so the user cannot swipe it away; cancelNotification removes it.
		notification.flags |= Notification.FLAG_ONGOING_EVENT;
		notification.flags |= Notification.FLAG_NO_CLEAR;
		// Picasso fills the image view inside the RemoteViews later and updates notification 1
		// itself; an empty URL leaves the image out.
		if (!imageUrl.equals("")) {
			Picasso.with(this).load(imageUrl)
			.into(notificationView, R.id.trackimage, 1, notification);
		}
		// Distinct request codes 100 and 200 keep the two broadcast PendingIntents apart; their
		// actions match the filter registered in onCreate.
		notificationView.setOnClickPendingIntent(R.id.playpause, PendingIntent.getBroadcast(this, 100, new Intent("ACTION_PLAYPAUSE"), 0));		        
		notificationView.setOnClickPendingIntent(R.id.close, PendingIntent.getBroadcast(this, 200, new Intent("ACTION_QUIT"), 0));
		notificationManager.notify(1, notification);		
	}
	
	public void applyBackground(int index) {
		RadioUtils.applyBackground(backgroundLayout, this, index);
	}
	
	/**
	 * Called when a recording ends. It clears recorderTask so the rec button can start a new one,
	 * then on the UI thread stops the blinking and toasts any non-empty message.
	 */
	public void showStatusMessage(String message) {		
		recorderTask = null;
		final String finalMessage = message;		
		runOnUiThread(new Runnable() {			
			@Override
			public void run() {
				recButton.clearAnimation();	
				if (!finalMessage.equals("")) {
					RadioUtils.showToast(ShowPlayRadio.this, finalMessage, Toast.LENGTH_SHORT);
				}
			}
		});				
	}
	
	/**
	 * Shared exit path: notification, spinner, player and helpers are torn down and stats saved
	 * before finishing. With showAd true, and only outside the pro version, it also goes through
	 * finishWithAd.
	 */
	public void exitApp(boolean showAd) {
		cancelNotification(ShowPlayRadio.this);		
		hideProgress();
		stopPlayback();
		releaseResources();
		RadioUtils.saveStats(ShowPlayRadio.this);
		if (showAd && !RadioUtils.isProVersion(ShowPlayRadio.this)) {			
			finish();
			finishWithAd();
		} else finish(); 
	}
	
	/**
	 * Makes the preset group match a station id. If a checked preset already holds the id, nothing
	 * changes; otherwise the group is cleared and the first preset holding the id is checked with
	 * its listener detached. Example: presets [4, 9, -1, ...] and id 9 checks the second button,
	 * id 7 only clears the group, and id -1 checks the third, the first slot holding -1.
	 */
	public void selectPreset(int channelId) {
		boolean presetStillLoaded = false;
		for(int i = 0; i < presetButtons.length; i++) {
			if (presetButtons[i].isChecked() && RadioUtils.presets[i] == channelId && channelId != -1) {				
				presetStillLoaded = true;
				break;
			}
		}
		if (!presetStillLoaded) {
			presetsGroup.clearCheck();
			for(int i = 0; i < presetButtons.length; i++) {
				if (RadioUtils.presets[i] == channelId) {		
					presetButtons[i].setOnCheckedChangeListener(null);
					presetButtons[i].setChecked(true);
					presetButtons[i].setOnCheckedChangeListener(ShowPlayRadio.this);
					break;				
				}
			}	
		}
	}
	
	/**
	 * Toasts a non-empty message and starts the blinking animation on the rec button;
	 * showStatusMessage clears that animation when the recording ends.
	 */
	public void showBlinkingStatus(String message) {
		final String finalMessage = message;		
		runOnUiThread(new Runnable() {			
			public void run() {										
				if (!finalMessage.equals("")) {
					RadioUtils.showToast(ShowPlayRadio.this, finalMessage, Toast.LENGTH_SHORT);
				}
				Animation startRecAnimation = AnimationUtils.loadAnimation(ShowPlayRadio.this, R.anim.fadeinblink);
				recButton.startAnimation(startRecAnimation);		
			}
		});		
	}
	
	/**
	 * Built as a field with the no-argument Handler constructor, so it binds to the looper of the
	 * thread creating the activity, the main thread, and its messages run there. The sleep timer,
	 * the message store and the metadata fetcher all receive it, and handleMessage picks the
	 * action from the bundle's "message" key.
	 */
	private class MessageHandler extends Handler {
		@Override 
		public void handleMessage(Message msg) { 		
			String message = msg.getData().getString("message");
			// Stops and releases everything and finishes without the exit dialog; the notification
			// is removed in onDestroy.
			if (message.equals("sleepnow")) {
				hideProgress();
				stopPlayback();
				releaseResources();
				finish();				
			} else if (message.equals("refreshmessages")) {
				refreshMessages();
			} else if (message.equals("updatetrackdata")) {
				trackTitle = msg.getData().getString("lastTrackTitle");
				artistName = msg.getData().getString("lastArtist");
				trackId = msg.getData().getString("lastTrackId");
				trackImageUrl = msg.getData().getString("lastTrackImageUrl");
				artistId = msg.getData().getString("lastArtistId");
				artistImageUrl = msg.getData().getString("lastArtistImageUrl");
				trackLyrics = msg.getData().getString("lastTrackLyrics");
				// The track image is preferred and the artist image used when the track has none;
				// if both are empty, updateTrackArt shows the app icon.
				String imageUrl = trackImageUrl;
				if (imageUrl.equals(""))
					imageUrl = artistImageUrl;
				updateTrackArt(imageUrl);	
				// The notification's track line reads "title - artist".
				showNotification(currentChannel != null ? currentChannel.getName() : "",  trackTitle + " - " + artistName, imageUrl);				
			}			
		}
	};
	MessageHandler messageHandler = new MessageHandler();

	/**
	 * Gives the inherited ad manager its unit ids from resources and the container view, then
	 * loads a banner and an interstitial.
	 */
	public void setupAds() {
		setAdmobBanners(this.getResources().getStringArray(R.array.admob_banners));
		setAdmobInterstitials(this.getResources().getStringArray(R.array.admob_interstitials));		
		setHouseInterstitialId(getResources().getString(R.string.ralrodex_interstitial));
		setHouseBannerId(getResources().getString(R.string.ralrodex_banner));
		setAdContainer(R.id.adContainer1);
		loadBanner();
		loadInterstitial();
	}
	
	/**
	 * Works on currentChannel; the icon turns on only when the station was not a favorite yet and
	 * RadioUtils.addFavorite reports success.
	 */
	public void addFavorite(int channelId) {
		if (currentChannel != null && !RadioUtils.isFavorite(currentChannel.getId())
				&& RadioUtils.addFavorite(currentChannel, ShowPlayRadio.this)) {
			favoriteButton.setImageResource(R.drawable.favoriteon);
			favoriteButton.setTag(R.drawable.favoriteon);
		}		
	}
	
	/**
	 * Can run twice, from exitApp and again from onDestroy. Unregistering a receiver that is not
	 * registered throws, so that call is wrapped, and the helpers are nulled after being told to
	 * stop, so a second pass skips them.
	 */
	public void releaseResources() {
		// An active recording is told to stop; its copy loop ends when it next tests the flag.
		if (recorderTask != null && recorderTask.isRecording()) {
			recorderTask.stopRecording();
		}
		try {
			unregisterReceiver(controlReceiver); 
		} catch(Exception e) {}	
		if (sleepTimer != null) {
			sleepTimer.setRunning(false);
		}
		if (messageStore != null) {
			messageStore.setRunning(false);
		}		
		if (trackReporter != null)
			trackReporter.setRunning(false);					
		sleepTimer = null;
		messageStore = null;
		trackReporter = null;	
	}
	
	/**
	 * Removes each favorite whose id matches and turns the icon off; nothing happens without a
	 * current channel.
	 */
	public void removeFavorite(int channelId) {
		if (currentChannel != null) {
			for (int i = 0; i < RadioUtils.favorites.size(); i++) {
				Channel ch = RadioUtils.favorites.get(i);
				if (ch.getId() == channelId) {
					RadioUtils.removeFavorite(ch, ShowPlayRadio.this);
					favoriteButton.setImageResource(R.drawable.favoriteoff);
					favoriteButton.setTag(R.drawable.favoriteoff);					
				}
			}			
		}		
	}
	
	/**
	 * Raw AsyncTask: onPreExecute picks a free file name on the UI thread, doInBackground copies
	 * the stream into it, and onPostExecute passes the returned text to showStatusMessage. That
	 * text is the stopped message after a normal end and an error message otherwise.
	 */
	private class RecorderTask extends AsyncTask {
		public long kilobyte = 1024;
		public long megabyte = kilobyte * 1024;
		/**
		 * Cap per recording: 10 × 1024 × 1024 = 10,485,760 bytes.
		 */
		public long maxBytes = megabyte * 10;
		/**
		 * Starts true; stopRecording, the byte cap and onRecordingDone clear it, and isRecording
		 * reports it.
		 */
		boolean recording = true;
		long bytesWritten = 0;
		String streamUrl;
		String fileName = "";
		/**
		 * Public Downloads directory, where recordings are written.
		 */
		File outputDir = Environment.getExternalStoragePublicDirectory( Environment.DIRECTORY_DOWNLOADS);

	    protected String streamToFile(String... channelStream) {
	    	try {
	    		// The URL is the current channel's first URL; if reading it throws, for example
	    		// with no current channel, an empty message is returned and no toast follows.
	    		streamUrl = currentChannel.getUrlList().elementAt(0);
	    	} catch(Exception e) {
	    		e.printStackTrace();
	    		return "";
	    	}
	    	File file = new File(outputDir, fileName);	    		    	
	    	URL url = null;
			try {
				url = new URL(streamUrl);
			} catch (MalformedURLException e1) {				
				e1.printStackTrace();
				return getString(R.string.recorderneterror);
			}
	    	InputStream input = null;
			try {
				input = url.openStream();
				long total = 0;
			    FileOutputStream fos = null;
			    try {
			    	fos = new FileOutputStream(file);
			    } catch(FileNotFoundException e) {
			    	e.printStackTrace();
			    	return getString(R.string.recorderioerror);
			    }
			    try {
				    int read;				   
				    // Copies one byte per read until the stream ends, the flag is cleared, or the
				    // cap is reached; at the cap the flag is cleared and the loop stops on its
				    // next test. Example: with maxBytes 10,485,760 the file holds exactly that
				    // many bytes.
				    while ((read = input.read()) != -1 && recording) {
				    	fos.write(read);				    	
				    	total++;
				    	if (total >= maxBytes) {
				    		recording = false;
				    	}
				    }				    
			    } catch(Exception e) {
			    	e.printStackTrace();
					return getString(R.string.recorderioerror);
			    } finally {
					// The file is closed in finally after success and after a write error alike.
					if (fos != null) {
						try {
							fos.close();						
						} catch(Exception e) {}
					}	    	
			    }
			} catch (IOException e1) {
				e1.printStackTrace();
				return getString(R.string.recorderneterror);
			} finally {
				if (input != null) {
					try {
						input.close();
					} catch(Exception e) {}
				}
			}
			// Reached after the stream ends, a stop, or the cap.
			return getString(R.string.recorderstopped);
	     }

	     protected void onRecordingProgress(Void... unit) {
    
	     }

	     /**
	      * Clears the flag so isRecording is false once the task has finished.
	      */
	     protected void onRecordingDone(String message){
		     recording = false;
		     showStatusMessage(message);
	     }
	     
	     public boolean isRecording() {
	    	 return recording;
	     }
	     
	     public void stopRecording() {
	    	 recording = false;
	     }

	     @Override
	     protected Object doInBackground(Object... arg0) {
	    	 return streamToFile((String[])arg0);
	     }

	     @Override
	     protected void onPostExecute(Object result) {       
	    	 onRecordingDone((String)result);
	     }

	     @Override
	     protected void onProgressUpdate(Object... values) {
	    	 onRecordingProgress((Void[])values);
	     }

	     @Override
	     protected void onPreExecute() {
	    	 // Runs on the UI thread before doInBackground, so the status toast and the blinking
	    	 // start at once.
	    	 showBlinkingStatus(getString(R.string.recorderstarting));
	    	 int suffix = 0;
	    	 String sufixStr = new SimpleDateFormat("yyyy_MM_dd_HHmmss").format(new Date());
	    	 // Add a counter until the file name is free.
	    	 while(true) { 
	    		 int nextSuffix = suffix + 1;
	    		 // Names are tried in turn: LaRadiola_rec_<timestamp>.mp3, then the same with _2,
	    		 // _3 and so on, since the first taken name moves suffix to 1 and the next
	    		 // candidate uses suffix + 1.
	    		 fileName = "LaRadiola_rec_" + sufixStr + (suffix == 0 ? "" : "_" + nextSuffix) + ".mp3";
	    		 File file = new File(outputDir, fileName); 
	    		 if (!file.exists())
	    			 break;
	    		 suffix = nextSuffix;
	    	 }
	     }
	}
	
	
	/**
	 * After an ad closes, a new one is loaded while the activity lives; when it is finishing,
	 * finish is called again.
	 */
	@Override
	public void onInterstitialClosed() {
		if (!isFinishing()) {
			loadInterstitial();
		} else finish();
	}

	/**
	 * The mute tag is cleared first, so the nested setVolume call sees isMuted false and does not
	 * come back here.
	 */
	public void setVolumeUnmuted(int volume) {
		muteButton.setImageResource(R.drawable.muteoff);
		muteButton.setTag(R.drawable.muteoff);
		setVolume(volume);
	}
		
	/**
	 * Shows the app wall if one is ready; the activity finishes either way.
	 */
	public void finishWithAd() {
		if (ShowAppWall.showIfAvailable()) {
			finish();
		} else finish();
	}
	
	/**
	 * Starts the timer, swaps in the sleep icon and toasts the remaining minutes as the timer
	 * reports them.
	 */
	public void startSleepTimer(int minutes) {
		sleepTimer.startTimer(minutes);	
		sleepImage.setImageDrawable(getResources().getDrawable(R.drawable.sleep));
		playMainLayout.forceLayout();
		RadioUtils.showToast(ShowPlayRadio.this, getResources().getString(R.string.goingtosleepin) + 
				" " + sleepTimer.getRemainingMinutes() + " " + getResources().getString(R.string.minutes), Toast.LENGTH_SHORT);
	}

	/**
	 * Stops the meter and, when there is an active player, releases it through PlayerHolder.
	 */
	public void stopPlayback() {
		stopVuMeter();
		if (PlayerHolder.getActivePlayer() != null) {
			PlayerHolder.releasePlayer();
		}
	}
	
	/**
	 * Pauses only a playing player; errors from pause are ignored.
	 */
	public void pausePlayback() {
		if (PlayerHolder.isPlaying()) {
			stopVuMeter();
			try {
				PlayerHolder.getActivePlayer().pause();
			} catch (Exception e) {}
		}
	}
	
	public void resumePlayback() {
		// Avoid restarting playback that is already active.
		try {
			// With no active player this call throws, the catch returns and nothing starts.
			if (PlayerHolder.getActivePlayer().isPlaying()) return;
			startVuMeter();
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
		try {
			PlayerHolder.getActivePlayer().start();
		} catch (Exception e) {}
	}
	
	/**
	 * Remembers the current volume before setting the stream to 0; the volume bar is not changed
	 * here.
	 */
	public void muteStream() {
		savedVolume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);		
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
	}
	
	public void unmuteStream() {
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume, 0);
	}
	
	/**
	 * Flips and saves the setting. The icon shows the other state, pulseoff while enabled and
	 * pulseon while disabled, as in onCreate; the meter restarts only if the player plays and is
	 * not paused.
	 */
	public void togglePulse() {
		RadioUtils.settings.setPulseEnabled(!RadioUtils.settings.isPulseEnabled());
		RadioUtils.saveSettings(this);
		if (RadioUtils.settings.isPulseEnabled()) {
			pulseToggle.setImageResource(R.drawable.pulseoff);
			if (PlayerHolder.isPlaying() && !isPaused())
				startVuMeter();
		} else {
			pulseToggle.setImageResource(R.drawable.pulseon);
			stopVuMeter();
		}
	}
	
	public boolean isMuted() {
		return muteButton.getTag().equals(R.drawable.muteon);
	}

    /**
     * Request codes: 0 from the channel chooser, 1 from options, 2 from message info. A null data
     * intent is ignored for all three.
     */
    @Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (data == null) return;
		if (requestCode == 0)	{
			if (data != null) {
				int id = data.getIntExtra("channel_id", -1);
				// The chooser's last path is kept so openChannels reopens it there.
				channelPath = data.getStringExtra("actualPath");
				// Plays only a valid id that differs from the current channel.
				if (((currentChannel == null) || id != currentChannel.getId()) && id != -1)
					playChannel(id, true);
			}
		} else if (requestCode == 1) {
			// Example: with a 30-minute timer set, a result of 30 does nothing, 45 starts a new
			// 45-minute timer, and 0 cancels it; 0 with no timer set does nothing.
			int minutes = data.getIntExtra("alarm_minutes", 0);
			if (minutes > 0 && (!sleepTimer.isTimerSet() || sleepTimer.getMinutes() != minutes)) {
				startSleepTimer(minutes);
			} else if (minutes == 0 && sleepTimer.isTimerSet()) {
				cancelSleepTimer();
			}
		} else if (requestCode == 2) {
			// Result code 0 plays the station the message screen returned; result code 3 deletes
			// the message.
			if (resultCode == 0) {
				int id = data.getIntExtra("channel_id", -1);
				if (id != -1 && (currentChannel == null || id != currentChannel.getId()))
					playChannel(id, true);
			} else if (resultCode == 3) {
				int id = data.getIntExtra("message_id", -1);
				int type = data.getIntExtra("message_type", -1);
				if (id != -1) {
					// Deletes by id and type through MessageStore and refreshes the list on
					// success.
					if (MessageStore.deleteMessage(id, type)) {
						RadioUtils.showToast(ShowPlayRadio.this, getString(R.string.messagedeleted), Toast.LENGTH_SHORT);
						refreshMessages();
					} else RadioUtils.showToast(ShowPlayRadio.this, getString(R.string.messageotfound), Toast.LENGTH_SHORT);	
				}				
			}
		}			
	}

	// Path last shown in the channel chooser.
	String channelPath = "";

	/**
	 * Handles the save checkbox and the preset buttons. For presets only checks matter; the
	 * uncheck fired when another preset is chosen or the group is cleared is ignored.
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Save mode is entered only with a current channel, since it stores currentChannelId;
		// clearing the group first makes any preset tap fire a fresh check.
		if (buttonView == mPlusCheck) {
			if (currentChannel != null) {
				if (isChecked) {
					presetsGroup.clearCheck();
					enablePresetSave();
				} else {
					disablePresetSave();
				}
			}
		} else {
			if (isChecked) {
				// Normal mode: a tapped preset plays its station, or toasts when that station
				// already plays or the slot is empty (-1).
				if (StatusPoller.isActive() == false) {
					int presetId = -1;
					for(int i = 0; i < presetButtons.length; i++) {
						if (presetButtons[i] == buttonView) {
							presetId = RadioUtils.presets[i];
							break;
						}
					}
					// currentChannelId changes only once the preset's station has prepared.
					if (presetId != -1 && presetId != currentChannelId) {
						playChannel(presetId, true);
					} else if (presetId != -1 && presetId == currentChannelId) {
						RadioUtils.showToast(ShowPlayRadio.this, getString(R.string.samestation), Toast.LENGTH_SHORT);
					} else if (presetId == -1) {
						RadioUtils.showToast(ShowPlayRadio.this, getString(R.string.emptypreset), Toast.LENGTH_SHORT);
					}
				} else if (StatusPoller.isActive()) {
					if (currentChannel != null) {
						for(int i = 0; i < presetButtons.length; i++) {
							if (presetButtons[i] == buttonView) {
								RadioUtils.presets[i] = currentChannelId;
								RadioUtils.savePresets(ShowPlayRadio.this);
								RadioUtils.showToast(ShowPlayRadio.this, getString(R.string.registered), Toast.LENGTH_SHORT);
								break;
							}
						}
					}
					disablePresetSave();
				}
			}
		}
	}

	public void placeholderAction() {
		// Intentionally empty.
	}

	/**
	 * All five chooser entries use request 0, so onActivityResult plays the returned channel. This
	 * one reopens the remembered path; the others open a fixed path built as "<channels>/<name>"
	 * from string resources.
	 */
	public void openChannels() {		
		Intent intent = new Intent(this, ShowChannelChooser.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);	
		intent.putExtra("actualPath", channelPath);
		startActivityForResult(intent, 0);
	}

	public void openFavorites() {
		Intent intent = new Intent(this, ShowChannelChooser.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);	
		intent.putExtra("actualPath", getString(R.string.channels) + "/" + getString(R.string.favorites));
		startActivityForResult(intent, 0);
	}

	public void openRecents() {
		Intent intent = new Intent(this, ShowChannelChooser.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);	
		intent.putExtra("actualPath", getString(R.string.channels) + "/" + getString(R.string.recents));
		startActivityForResult(intent, 0);
	}

	public void openCategories() {
		Intent intent = new Intent(this, ShowChannelChooser.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);	
		intent.putExtra("actualPath", getString(R.string.channels) + "/" + getString(R.string.categories));
		startActivityForResult(intent, 0);
	}

	public void openCountries() {
		Intent intent = new Intent(this, ShowChannelChooser.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);	
		intent.putExtra("actualPath", getString(R.string.channels) + "/" + getString(R.string.countries));
		startActivityForResult(intent, 0);
	}

    /**
     * Dispatches by comparing the view with the fields. Play/pause and mute keep their state in
     * the tag and swap tag and icon together before acting.
     */
    @Override
	public void onClick(View v) {
		if (v == playPauseButton) {
			// The pause icon shows while playing, so tapping it pauses; the notification is then
			// redrawn for the new state.
			if (playPauseButton.getTag().equals(R.drawable.pause)) {				
				playPauseButton.setImageResource(R.drawable.play);
				playPauseButton.setTag(R.drawable.play);
				pausePlayback();
			} else {
				playPauseButton.setImageResource(R.drawable.pause);
				playPauseButton.setTag(R.drawable.pause);
				resumePlayback();
			}
			showNotification(currentChannel != null ? currentChannel.getName() : "", "", "");
		} else if (v == muteButton) {
			if (muteButton.getTag().equals(R.drawable.muteoff)) {
				muteStream();
				muteButton.setImageResource(R.drawable.muteon);
				muteButton.setTag(R.drawable.muteon);
			} else if (muteButton.getTag().equals(R.drawable.muteon)) {
				unmuteStream();
				muteButton.setImageResource(R.drawable.muteoff);
				muteButton.setTag(R.drawable.muteoff);
			}			
		} else if (v == channelsButton) {
			openChannels();
		} else if (v == favoritesButton) {
			openFavorites();
		} else if (v == recentsButton) {
			openRecents();
		} else if (v == proButton) {
			RadioUtils.showGetProDialog(this);
		} else if (v == countryButton) {
			openCountries();
		} else if (v == categoryButton) {
			openCategories();	
		}  else if (v == paintButton) {
			new PaintDialog(this).show();	
		} else if (v == pulseToggle) {
			togglePulse();	
		} else if (v == favoriteButton) {
			// The tag tells whether the current station is a favorite, so the tap adds or removes
			// it.
			if (favoriteButton.getTag().equals(R.drawable.favoriteoff))
				addFavorite(currentChannelId);
			else removeFavorite(currentChannelId);			
		} else if (v == loveButton) {
			RadioUtils.promptRating(this);
		} else if (v == infoButton) {
			openChannelInfo();
		} else if (v == emptyButton) {
			placeholderAction();
		} else if (v == rateButton) {
			Intent goMarket = new Intent(Intent.ACTION_VIEW);
			goMarket.setData(Uri.parse(RadioUtils.getMarketUrl(ShowPlayRadio.this)));
			startActivity(goMarket);
		} else if (v == menuButton) {
			showExitDialog();
		} else if (v == minimizeButton) {
			if (isConsoleShown()) {
				minimizeConsole();
			} else maximizeConsole();
		} else if (v == sleepImage) {
			// The sleep icon only reports the remaining time; the timer is set or cleared through
			// the options result (request 1).
			if (sleepTimer.isTimerSet()) {
				RadioUtils.showToast(ShowPlayRadio.this, getResources().getString(R.string.goingtosleepin) + 
						" " + sleepTimer.getRemainingMinutes() + " " + getResources().getString(R.string.minutes), Toast.LENGTH_SHORT); 
			}
		} else if (v == settingsButton) {
			openOptions();
		} else if (v == recButton) {
			// Recording is for the pro version only. With no recording running, a confirm dialog
			// starts a new task; during a recording the tap stops it, and the task then reports
			// through showStatusMessage.
			if (!RadioUtils.isProVersion(ShowPlayRadio.this)) {
				RadioUtils.showGetProDialog(ShowPlayRadio.this);
			} else if (recorderTask == null || !recorderTask.isRecording()) {
				final Dialog dialog = new Dialog(ShowPlayRadio.this, android.R.style.Theme_Translucent_NoTitleBar);
		        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		        dialog.setContentView(R.layout.dialogconfirm);
				TextView prompt = (TextView)dialog.findViewById(R.id.confirmmessage);
				fontTypeface = Typeface.createFromAsset(getAssets(), "fonts/cd.ttf");
				TextView title = (TextView)dialog.findViewById(R.id.title);
				title.setTypeface(fontTypeface);
				prompt.setTypeface(fontTypeface);
				prompt.setText(getString(R.string.recorderstart));
				ImageView yesButton = (ImageView)dialog.findViewById(R.id.confirmyes);
				ImageView noButton = (ImageView)dialog.findViewById(R.id.confirmno);
				yesButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						dialog.dismiss();
						recorderTask = new RecorderTask();
						recorderTask.execute(new String[]{""});
					}
				});
				noButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
				dialog.setCancelable(false);
				dialog.show();			
			} else recorderTask.stopRecording();
		} else if (v == messageButton) {
			openSendMessage();
		} else if (v == playInBackgroundButton) {
			goHome();
		} else if (v == shareButton) {
			RadioUtils.promptRating(this);
		} else if (v == trackInfoLayout) {
			// Opens the artist screen with the current track's artist, title and lyrics.
			Intent intent = new Intent(this, ShowArtistInfo.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);	  
			intent.putExtra("artist_name", artistName);
			intent.putExtra("track_title", trackTitle);
			intent.putExtra("track_lyrics", trackLyrics);
			startActivity(intent);
		}
	}

    /**
     * Views are looked up after setContentView and get the font and this activity as listener;
     * then the volume, track, message and flipper views are set up and the helpers and
     * notification receiver are created. Playback starts last, once every view the load callbacks
     * touch exists.
     */
    @Override
	 public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.showplayradio);		
		setupAds();		
		// Read the pending station id supplied by the caller intent.
		currentChannelId = getIntent().getIntExtra("channel_id", -1);
		fontTypeface = Typeface.createFromAsset(getAssets(), "fonts/cd.ttf");		
		backgroundLayout = (LinearLayout) findViewById(R.id.background);
		vuMeter = (VuMeterView)findViewById(R.id.vumeter);		
		progressBar = (ProgressBar) findViewById(R.id.progressbar);		
		ulCorner = (FrameLayout) findViewById(R.id.ulcorner); 
		ulCorner.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				openAbout();				
			}			
		});
		channelsButton = (TextView) findViewById(R.id.channelsbutton);
		channelsButton.setTypeface(fontTypeface);
		channelsButton.setOnClickListener(this);				
		categoryButton = (TextView) findViewById(R.id.categorybutton);
		categoryButton.setTypeface(fontTypeface);
		categoryButton.setOnClickListener(this);					
		countryButton = (TextView) findViewById(R.id.countrybutton);
		countryButton.setTypeface(fontTypeface);
		countryButton.setOnClickListener(this);				
		favoritesButton = (TextView) findViewById(R.id.favoritesbutton);
		favoritesButton.setTypeface(fontTypeface);
		favoritesButton.setOnClickListener(this);				
		recentsButton = (TextView) findViewById(R.id.recentsbutton);
		recentsButton.setTypeface(fontTypeface);
		recentsButton.setOnClickListener(this);
		proButton = (TextView) findViewById(R.id.probutton);
		proButton.setTypeface(fontTypeface);
		// In the pro version the pro button is hidden and gets no listener.
		if (!RadioUtils.isProVersion(ShowPlayRadio.this)) { 
			proButton.setOnClickListener(this);
		} else { 
			proButton.setVisibility(View.GONE);
		}
		minimizeButton = (ImageView) findViewById(R.id.minimize);
		minimizeButton.setOnClickListener(this);
		sleepImage = (ImageView) findViewById(R.id.sleepimage);
		sleepImage.setOnClickListener(this);
		playMainLayout = (LinearLayout) findViewById(R.id.playmainlayout);
		playMainLayout.setClickable(true);
		playMainLayout.setOnClickListener(this);
		playPauseButton = (ImageButton) findViewById(R.id.channelplaypause);
		// The initial tags say playing and not muted. isPaused, isMuted and onClick read these
		// tags.
		playPauseButton.setTag(R.drawable.pause);
		playPauseButton.setOnClickListener(this);		
		muteButton = (ImageButton) findViewById(R.id.channelmute);
		muteButton.setTag(R.drawable.muteoff);
		muteButton.setOnClickListener(this);
		pulseToggle = (ImageButton) findViewById(R.id.togglepulse);
		if (RadioUtils.settings.isPulseEnabled())
			pulseToggle.setImageResource(R.drawable.pulseoff);
		else pulseToggle.setImageResource(R.drawable.pulseon);
		pulseToggle.setOnClickListener(this);
		paintButton = (ImageButton) findViewById(R.id.choosepaint);
		paintButton.setOnClickListener(this);
		favoriteButton = (ImageButton) findViewById(R.id.channelfavorite);				
		favoriteButton.setOnClickListener(this);
		infoButton = (ImageButton) findViewById(R.id.channelinfo);
		infoButton.setTag(R.drawable.info);
		infoButton.setOnClickListener(this);
		radioFlag = (ImageView) findViewById(R.id.radioflag);  		
		loveButton = (ImageButton) findViewById(R.id.love);
		loveButton.setOnClickListener(this);
		settingsButton = (ImageButton) findViewById(R.id.settings);
		settingsButton.setOnClickListener(this);
		messageButton = (ImageButton) findViewById(R.id.sendmessage);
		messageButton.setOnClickListener(this);
		recButton = (ImageButton) findViewById(R.id.rec);
		recButton.setOnClickListener(this);		
		playInBackgroundButton = (ImageButton) findViewById(R.id.playinbackground);
		playInBackgroundButton.setOnClickListener(this);
		presetButtons[0] = (RadioButton) findViewById(R.id.m1);
		presetButtons[0].setOnCheckedChangeListener(this);
		presetButtons[0].setTypeface(fontTypeface);
		presetButtons[1] = (RadioButton) findViewById(R.id.m2);
		presetButtons[1].setOnCheckedChangeListener(this);
		presetButtons[1].setTypeface(fontTypeface);
		presetButtons[2] = (RadioButton) findViewById(R.id.m3);
		presetButtons[2].setOnCheckedChangeListener(this);
		presetButtons[2].setTypeface(fontTypeface);
		presetButtons[3] = (RadioButton) findViewById(R.id.m4);
		presetButtons[3].setOnCheckedChangeListener(this);
		presetButtons[3].setTypeface(fontTypeface);
		presetButtons[4] = (RadioButton) findViewById(R.id.m5);
		presetButtons[4].setOnCheckedChangeListener(this);
		presetButtons[4].setTypeface(fontTypeface);
		presetButtons[5] = (RadioButton) findViewById(R.id.m6);
		presetButtons[5].setOnCheckedChangeListener(this);
		presetButtons[5].setTypeface(fontTypeface);
		mPlusCheck = (CheckBox) findViewById(R.id.mplus);
		mPlusCheck.setOnCheckedChangeListener(this);
		mPlusCheck.setTypeface(fontTypeface);
		presetsGroup = (RadioGroup) findViewById(R.id.presetsgroup);		
		messageScroller = (TextView) findViewById(R.id.messagescroller);
		messageScroller.setTypeface(fontTypeface);
		console = (LinearLayout) findViewById(R.id.console);
		consoleLayoutParams = console.getLayoutParams(); 
		// Registered for system settings and their descendants; onDestroy unregisters it.
		volumeObserver = new VolumeObserver(this, new Handler(), this);
	    getContentResolver().registerContentObserver(Settings.System.CONTENT_URI, true, volumeObserver);
        volumeBar = (SeekBar) findViewById(R.id.volumeBar);
        volumeBar.setOnSeekBarChangeListener(this);        
        audio = (AudioManager) getSystemService(AUDIO_SERVICE);
        // The bar spans 0 to the stream's maximum and starts at the current volume, so its
        // progress passes straight to setStreamVolume in onProgressChanged.
        int maxVolume = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        int currentVolume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
        volumeBar.setMax(maxVolume);
        volumeBar.setProgress(currentVolume);
		trackInfoLayout = (LinearLayout) findViewById(R.id.trackinfo);
		trackInfoLayout.setOnClickListener(this);
		trackImage = (ImageView) findViewById(R.id.trackimage);
		trackTitleView = (TextView) findViewById(R.id.tracktitle);
		trackTitleView.setTypeface(fontTypeface);
		trackArtistView = (TextView) findViewById(R.id.trackartist);
		trackArtistView.setTypeface(fontTypeface);
		trackLyricsView = (TextView) findViewById(R.id.tracklyrics);		
		trackLyricsView.setTypeface(fontTypeface);
		lyricsButton = (ImageView) findViewById(R.id.lyrics);
		lyricsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LyricDialog d = new LyricDialog(ShowPlayRadio.this, trackTitle, artistName, trackLyrics);
				d.show();
			}
		});
		flipper = (ViewFlipper) findViewById(R.id.flipper);
		flipper.setInAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fadein));
		flipper.setOutAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fadeout));
		// The flipper cycles its children with fade animations; tapping it opens the about screen.
		flipper.startFlipping();
		flipper.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View arg0) {
				openAbout();								
			}
		});
		messagesList = (ListView) findViewById(R.id.messages);		
		// The adapter shows MessageStore.messages; refreshMessages tells it when that list
		// changes.
		messageAdapter = new MessageAdapter(this, R.layout.itemmessageslist, 
				MessageStore.messages, fontTypeface);
		messagesList.setAdapter(messageAdapter);	
		messagesList.setOnItemClickListener(this); 
		sleepTimer = new SleepTimer(messageHandler);
		messageStore = new MessageStore(messageHandler);
		trackReporter = new MetadataFetcher(messageHandler, this);
		presetBlinker = new StatusPoller(this);
		// Catches the notification's play/pause and quit broadcasts; releaseResources unregisters
		// it.
		IntentFilter filter = new IntentFilter();
		filter.addCategory(Intent.CATEGORY_DEFAULT);
	    filter.addAction("ACTION_PLAYPAUSE");
	    filter.addAction("ACTION_QUIT");		   
		registerReceiver(controlReceiver, filter);
		RadioUtils.settings.setLaunchPending(false);
		// An id from the start intent plays with the spinner shown. Otherwise the station read
		// from the database is loaded as the automatic start, and with none stored nothing plays.
		if (currentChannelId != -1) {
			playChannel(currentChannelId, false);
		} else {
			 // No channel given: resume the last one played.
			 Channel lastChannel = RadioUtils.readStationFromDb(this);
			 if (lastChannel != null) {
				 pendingAutoStart = true;
				 playChannel(lastChannel.getId(), false);
			 }
		}
	}
	
	/**
	 * Runs the teardown again even after exitApp; releaseResources accepts the second call, and
	 * the volume observer is unregistered only here.
	 */
	@Override
	public void onDestroy() {
		cancelNotification(ShowPlayRadio.this);		
		stopPlayback();
		releaseResources();
		getContentResolver().unregisterContentObserver(volumeObserver);
		super.onDestroy();
	}

	public void minimizeConsole() {
		console.setVisibility(View.GONE);
		// The button's icon shows the next action: maximize while the console is hidden, minimize
		// while it shows.
		minimizeButton.setImageDrawable(getResources().getDrawable(R.drawable.maximize));
		playMainLayout.forceLayout();
	}

	public void maximizeConsole() {
		console.setVisibility(View.VISIBLE);
		minimizeButton.setImageDrawable(getResources().getDrawable(R.drawable.minimize));
		playMainLayout.forceLayout();
	}

	public boolean isConsoleShown() {
		// isShown is true only when the console and every ancestor are visible.
		return console.isShown();
	}

	public void openOptions() {
		// Request 1: the result carries the sleep timer minutes.
		startActivityForResult(new Intent(this, ShowOptions.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP), 1);		
	}

	public void openSendMessage() {
		if (currentChannel != null) {
			Intent intent = new Intent(this, ShowSendMessage.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);	 			
			intent.putExtra("channel_id", currentChannel.getId());
			startActivity(intent);
		}
	}

	/**
	 * Type 0 items open the message screen for a result (request 2), which can play a station or
	 * delete the message; other types open the artist screen by name.
	 */
	@Override
	public void onItemClick(AdapterView<?> a, View v, int position, long id) {  
		MessageAdapter ma = (MessageAdapter)messagesList.getAdapter();
		MessageItem mi = ma.getMessage(position);
		if (mi.getType() == 0) {
			Intent intent = new Intent(this, ShowMessageInfo.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);	  
			intent.putExtra("message_id", mi.getId());
			intent.putExtra("message_type", mi.getType());
			startActivityForResult(intent, 2);
		} else {
			Intent intent = new Intent(this, ShowArtistInfo.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);	  
			intent.putExtra("artist_name", mi.getArtistName());
			startActivity(intent);
		}
	}

	@Override
	public void onNewIntent(Intent newIntent) {
		super.onNewIntent(newIntent);  
	    NotificationManager notificationManager = 
	    		(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);	    
	    // Removes notification id 3, not the player notification, which uses id 1.
	    notificationManager.cancel(3);
	    // A channel id handed to the running player (channel info's play button) is played as
	    // onCreate plays it; the notification's intent carries none.
	    int channelId = newIntent.getIntExtra("channel_id", -1);
	    if (channelId != -1)
	    	playChannel(channelId, false);
	}

	@Override
	public void onProgressChanged(SeekBar arg0, int progress, boolean fromUser) {
		// fromUser is ignored, so setProgress calls from code also set the stream volume.
		if (audio != null)				
	        audio.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {		
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onPause() {		
		// Leaving the screen always ends preset save mode.
		disablePresetSave();
		super.onPause();
	}
	
	@Override
	public void onStart() {
	    super.onStart();
	    // Reports the activity's start and stop to the analytics tracker.
	    EasyTracker.getInstance(this).activityStart(this); 
	}

	@Override
	public void onStop() {
	    super.onStop();
	    EasyTracker.getInstance(this).activityStop(this); 
	}
	
	@Override
	protected void onResume() {			
		// Reapplies the stored background and re-reads the favorite state for currentChannelId on
		// every return to the screen.
		applyBackground(RadioUtils.settings.getBackground());
		if (RadioUtils.isFavorite(this.currentChannelId)) {
			favoriteButton.setImageResource(R.drawable.favoriteon);
			favoriteButton.setTag(R.drawable.favoriteon);
		} else {
			favoriteButton.setImageResource(R.drawable.favoriteoff);
			favoriteButton.setTag(R.drawable.favoriteoff);			
		}		
		super.onResume();			
	}
}
