/*
 * Shows artist and track details for names passed in the intent extras. onCreate reads
 * "artist_name", "track_title" and "track_lyrics", turning null into "" so that later equals("")
 * checks need no null test. It then binds the views, hides both description views and starts
 * ArtistInfoLoader. The loader shows the progress bar and fetches data off the UI thread into the
 * shared fields artistInfo and trackInfo. Back on the UI thread it hides the progress bar and
 * populateViews fills in only the parts whose data is non-empty. Throughout, an empty string means
 * absent.
 */
package com.calteto.laradiola;

import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.calteto.laradiola.free.R;
import com.ralrodex.admanager.InterstitialListener;
import com.squareup.picasso.Picasso;

public class ShowArtistInfo extends InterstitialListener implements OnClickListener
{
	ImageView shareButton;
	ImageView copyButton;
	ImageView lyricsButton;
	
	ProgressBar progressBar;
	
	TextView trackDesc;
	TextView artistDesc;

	TextView artistText;
	TextView artistText2;
	TextView titleText;
	TextView titleText2;
	
	ImageView artistIcon;
	FrameLayout trackIconContainer;
	ImageView trackIcon;
	LinearLayout container;
	LinearLayout background;
	
	int position = -1;
	String artistExtra = "";
	String titleExtra = "";
	String lyricsExtra = "";
	
	/**
	 * The fields start as freshly constructed objects and are replaced only when the loader runs
	 * the matching fetch. When a fetch is skipped, populateViews reads these starting objects.
	 */
	ArtistInfo artistInfo = new ArtistInfo();
	Message2 trackInfo = new Message2();
	
	
	/**
	 * AsyncTask runs onPreExecute and onPostExecute on the UI thread and doInBackground on a
	 * worker thread. Views are touched only in the UI-thread callbacks.
	 */
	private class ArtistInfoLoader extends AsyncTask<String, Void, String>
	{
    	/**
    	 * The track fetch needs both a title and an artist, while the artist fetch needs only the
    	 * artist. For example, with title "" and artist "X", only artistInfo is replaced. The
    	 * params and the returned "" are not used.
    	 */
    	protected String loadInfo(String... params)
    	{
    		if (!artistExtra.equals("") && !titleExtra.equals(""))
    			trackInfo = MetadataFetcher.getTrackInfo(titleExtra, artistExtra, true);
    		
    		if (!artistExtra.equals(""))
    			artistInfo = MetadataFetcher.getArtistInfo(artistExtra, true);
    		
    		return "";
    	}
    	
    	protected void updateProgress(Void...progress)
    	{
    		
    	}

    	/**
    	 * Reached through onPostExecute, so it is on the UI thread and can change views.
    	 */
    	protected void onInfoLoaded(String result)
    	{
    		hideProgress();
    		populateViews();
    	}
    	
    	// AsyncTask overriden methods
    	@Override
    	protected String doInBackground(String... params)
    	{
    		return loadInfo(params);
    	}
    	
    	@Override
    	protected void onPostExecute(String result)
    	{
    		onInfoLoaded(result);
    	}

		@Override
		protected void onPreExecute()
		{
			showProgress();
		}

		@Override
		protected void onProgressUpdate(Void...progress)
		{
			updateProgress(progress);
		}
	}

	private void showProgress()
	{
		progressBar.setVisibility(View.VISIBLE);
	}
	
	private void hideProgress()
	{
		progressBar.setVisibility(View.GONE);
	}
	
	public void applyTheme(int theme)
	{
		RadioUtils.applyBackground(background, this, theme);
	}
	
	public void exitOrShowAd(boolean isBackPressed)
	{
		if (isBackPressed)
			showInterstitial();
		else
			finish();
	}
	
						
	public void setupAds()
	{
		setAdmobBanners(getResources().getStringArray(R.array.admob_banners));
		setAdmobInterstitials(getResources().getStringArray(R.array.admob_interstitials));
		
		setHouseInterstitialId(getResources().getString(R.string.ralrodex_interstitial));
		setHouseBannerId(getResources().getString(R.string.ralrodex_banner));
			
		setAdContainer(R.id.adContainer1);
		loadBanner();
		loadInterstitial();
	}
	

	/**
	 * Each block is guarded by its own non-empty check. Views hidden in onCreate stay hidden when
	 * their data is empty, and icons with no URL get no click handler.
	 */
	public void populateViews()
	{
		if (!lyricsExtra.equals(""))
		{
			lyricsButton.setVisibility(View.VISIBLE);
			
			lyricsButton.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					LyricDialog ld = new LyricDialog(ShowArtistInfo.this, titleExtra, artistExtra, lyricsExtra);
					ld.show();
				}
			});
		}
		
		if (!artistInfo.getDescription().equals(""))
		{
			// Html.fromHtml followed by toString turns the HTML description into plain text
			// without markup.
			artistDesc.setText(Html.fromHtml(artistInfo.getDescription()).toString());
			artistDesc.setVisibility(View.VISIBLE);
		}
		
		if (!trackInfo.getDescription().equals(""))
		{
			trackDesc.setText(Html.fromHtml(trackInfo.getDescription()).toString());
			trackDesc.setVisibility(View.VISIBLE);
		}

		if (!artistInfo.getImageUrl().equals(""))
		{
			// Picasso loads the image asynchronously and shows the app icon while loading and on
			// error. The transformation is applied before the image is shown.
			Picasso.with(this).load(artistInfo.getImageUrl())
	           .placeholder(getResources().getDrawable(R.drawable.laradiolaiconbig))
	           .error(getResources().getDrawable(R.drawable.laradiolaiconbig))
	           .transform(new IconTransformation()).into(artistIcon);
			
			artistIcon.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					ViewPhotoDialog vp = new ViewPhotoDialog(ShowArtistInfo.this, artistExtra, "", artistInfo.getImageUrl());
					vp.show();
				}
			});
		}
		
		if (!trackInfo.getImageUrl().equals(""))
		{
			// The track image has no placeholder. Its container was already hidden in onCreate
			// when no title was passed.
			Picasso.with(this).load(trackInfo.getImageUrl())
	           .into(trackIcon);
			
			trackIcon.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					ViewPhotoDialog vp = new ViewPhotoDialog(ShowArtistInfo.this, artistExtra, titleExtra, trackInfo.getImageUrl());
					vp.show();
				}
			});
		}
		
		
		shareButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The body is built in a fixed order: track title, track image URL, track
				// description, artist name, artist image URL, artist description, each followed by
				// a newline, then the sharedby text. For example, with only the artist name "A"
				// set, the body is "A\n" followed by the sharedby text.
				String body = "";
				
				if (!trackInfo.getTitle().equals(""))
					body += trackInfo.getTitle() + "\n";
				if (!trackInfo.getImageUrl().equals(""))
					body += trackInfo.getImageUrl() + "\n";
				if (!trackInfo.getDescription().equals(""))
					body += Html.fromHtml(trackInfo.getDescription()).toString() + "\n";
				if (!artistInfo.getName().equals(""))
					body += artistInfo.getName() + "\n";
				if (!artistInfo.getImageUrl().equals(""))
					body += artistInfo.getImageUrl() + "\n";
				if (!artistInfo.getDescription().equals(""))
					body += Html.fromHtml(artistInfo.getDescription()).toString() + "\n";
				
				body += getResources().getString(R.string.sharedby);
				RadioUtils.shareText(ShowArtistInfo.this, artistInfo.getName(), body);
			}
		});

		copyButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Copies whatever trackDesc currently shows, which is text only when a track
				// description was loaded.
				RadioUtils.copyToClipboard(ShowArtistInfo.this, trackDesc.getText().toString());
				RadioUtils.showToast(ShowArtistInfo.this, getResources().getString(R.string.copied), Toast.LENGTH_SHORT);
			}
		});
	}


	@Override
	public void onInterstitialClosed()
	{
		finish();
	}


	@Override
	public void onBackPressed()
	{
		// Back always requests the interstitial, and onInterstitialClosed then finishes.
		exitOrShowAd(true);	
	}
	
	
	@Override
	public void onClick(View v)
	{
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.showartistinfo);
		
		// Runs right after setContentView because setupAds looks up adContainer1 in the inflated
		// layout.
		setupAds();
		Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/cd.ttf");

		background = (LinearLayout) findViewById(R.id.background);
		container = (LinearLayout) findViewById(R.id.container);
		
		artistText = (TextView) findViewById(R.id.artist);
		artistText.setTypeface(tf);
		
		artistText2 = (TextView) findViewById(R.id.artist2);
		artistText2.setTypeface(tf);
		
		titleText = (TextView) findViewById(R.id.title);
		titleText.setTypeface(tf);
		
		titleText2 = (TextView) findViewById(R.id.title2);
		titleText2.setTypeface(tf);
		
		progressBar = (ProgressBar) findViewById(R.id.progressbar);
		artistIcon = (ImageView) findViewById(R.id.artisticon);
		
		trackIconContainer = (FrameLayout) findViewById(R.id.trackiconcontainer);
		trackIcon = (ImageView) findViewById(R.id.trackicon);
		
		artistExtra = getIntent().getStringExtra("artist_name");
		
        if (artistExtra == null)
        	artistExtra = "";

        lyricsExtra = getIntent().getStringExtra("track_lyrics");

        if (lyricsExtra == null)
        	lyricsExtra = "";
        
        titleExtra = getIntent().getStringExtra("track_title");
        
        if (titleExtra == null)
        	titleExtra = "";
                
		trackDesc = (TextView) findViewById(R.id.trackdesc);
		trackDesc.setTypeface(tf);
		trackDesc.setVisibility(View.GONE);
		
		artistDesc = (TextView) findViewById(R.id.artistdesc);
		artistDesc.setTypeface(tf);
		artistDesc.setVisibility(View.GONE);
		
		shareButton = (ImageView) findViewById(R.id.share);
		copyButton = (ImageView) findViewById(R.id.copy);
		lyricsButton = (ImageView) findViewById(R.id.lyrics);
		
		// With no title, the title views, the lyrics button and the track icon container are
		// hidden together.
		if (!titleExtra.equals(""))
		{
			titleText.setText(titleExtra);
			titleText2.setText(titleExtra);
		}
		else
		{
			titleText.setVisibility(View.GONE);
			titleText2.setVisibility(View.GONE);
			lyricsButton.setVisibility(View.GONE);
			trackIconContainer.setVisibility(View.GONE);
		}
		
		if (!artistExtra.equals(""))
		{
			artistText.setText(artistExtra);
			artistText2.setText(artistExtra);
		}

		
		// The "" argument only satisfies execute and is ignored by loadInfo.
		new ArtistInfoLoader().execute("");
	}
	
	
	
	@Override
	public void onPause()
	{
		super.onPause();
	}

	@Override
	protected void onResume()
	{
		// The theme is applied before super.onResume, unlike the other activities.
		applyTheme(RadioUtils.settings.getBackground());
		
		super.onResume();
	}

	@Override
	public void onStart()
	{
		super.onStart();
		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	public void onStop()
	{
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}
}
