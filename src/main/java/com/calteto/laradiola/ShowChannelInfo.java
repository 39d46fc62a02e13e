/*
 * Shows the details of one channel, whose id arrives in the channel_id intent extra, and offers
 * play, favorite, share and website actions. onCreate binds every view and then calls loadChannel,
 * which reads the channel, its country and its category from the database and fills the views, or
 * finishes the screen if any lookup throws. The channel loaded there is what onClick, the share
 * listener and the favorite methods act on. Back shows an interstitial and leaves the finish to
 * onInterstitialClosed, while playing starts ShowPlayRadio and finishes at once.
 */
package com.calteto.laradiola;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.calteto.laradiola.free.R;
import com.ralrodex.admanager.InterstitialListener;

import java.util.Vector;

/**
 * Handles clicks itself for the favorite, play and website views; the share button gets its own
 * listener in loadChannel.
 */
public class ShowChannelInfo extends InterstitialListener implements OnClickListener {

    LinearLayout backgroundLayout;
    
    ImageView favoriteButton = null;    
    ImageView playButton = null;    
    ImageView shareButton = null;    
    TextView nameView;    
    TextView countryView;
    TextView cityView;
    TextView genreView;
    TextView addressView;
    TextView speedView;
    TextView websiteView;
    ImageView flagView;
    
    /**
     * Copied from allow_play, where 0 (also the default when the extra is absent) hides the play
     * button.
     */
    int allowPlay;
    
    Channel channel = null;    
    Country country = null;    
        
    
    public void loadChannel(int channelId, int allowPlay) {
    	
    	SQLiteDatabase db = (new DatabaseHelper(ShowChannelInfo.this)).getWritableDatabase();    	
    	CustomCategory category = null;
    	if (allowPlay == 0)
    		playButton.setVisibility(View.GONE);
    	try {
			// All three lookups share one try, so a failure in any of them, including a missing
			// channel whose getCountryId then throws, clears the fields and finishes through
			// handleBack(false) with no interstitial; db is closed in finally either way.
			channel = DatabaseQueries.getChannel(db, channelId);
	    	country = DatabaseQueries.getCountry(db, channel.getCountryId());
	    	category = DatabaseQueries.getCustomCategory(db, channel.getCustomCategoryId());
		} 
    	catch (Exception e) {
			channel = null;
			country = null;
			this.handleBack(false);
			return;
		}
    	finally {
    		db.close();
    	}

	    // The favorite icon reflects the stored state at load time and is flipped afterwards by
	    // addFavorite and removeFavorite.
	    if (RadioUtils.isFavorite(channelId)) {
			favoriteButton.setImageResource(R.drawable.favoriteon);
	    }
	    else {
	    	favoriteButton.setImageResource(R.drawable.favoriteoff);
	    }    	    
        nameView.setText(channel.getName());
        countryView.setText(country.getName());
        cityView.setText(channel.getCity());
        genreView.setText(category.getName());
        Vector<String> addresses = channel.getUrlList();
        // Only the first entry of the channel's URL list is shown.
        addressView.setText(addresses.elementAt(0));
        speedView.setText(channel.getSpeed());
        websiteView.setText(channel.getWebsite());
                
        // Lowercased to match drawable names; 'do' is a Java reserved word and cannot be a
        // resource name, hence the '_do' drawable.
        String acronym = country.getAcronym().toLowerCase();
        int resourceId;
        if (acronym.toUpperCase().equals("DO"))
        	resourceId = RadioUtils.getDrawableId(this, "_do");
        else
            resourceId = RadioUtils.getDrawableId(this, acronym);
        try {
            // An id that does not resolve to a drawable throws here and falls back to the _unknown
            // flag.
            flagView.setImageDrawable(getResources().getDrawable(resourceId));
        }
        catch (Exception e) {
            flagView.setImageDrawable(getResources().getDrawable(R.drawable._unknown));
        }               
        // Wired only after a successful load, since loadChannel returns earlier on failure; the
        // body reads country, genre and address back from the views filled above.
        shareButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
		        String subject = ShowChannelInfo.this.getResources().getString(R.string.app_name);
		        String body = ShowChannelInfo.this.getResources().getString(R.string.channelinfotitle) + "\n";
		        body += ShowChannelInfo.this.getResources().getString(R.string.channelinfoname) + " " + channel.getName() + "\n";
		        body += ShowChannelInfo.this.getResources().getString(R.string.channelinfocountry) + " " + ShowChannelInfo.this.countryView.getText().toString() + "\n";
			    
		        body += ShowChannelInfo.this.getResources().getString(R.string.channelinfogenre) + " " + ShowChannelInfo.this.genreView.getText().toString() + "\n";
		        body += ShowChannelInfo.this.getResources().getString(R.string.channelinfoaddress) + " " + ShowChannelInfo.this.addressView.getText().toString() + "\n";
		        body += ShowChannelInfo.this.getResources().getString(R.string.sharedby);
		        
		        RadioUtils.shareText(ShowChannelInfo.this, subject, body);
			}
        });
    }

    public void playChannel(String url, int id) {
    	// CLEAR_TOP reuses an existing player activity in the task, and this screen finishes right
    	// after so Back does not return to it.
    	Intent playIntent = new Intent(this, ShowPlayRadio.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    	playIntent.putExtra("channel_url", url);
    	playIntent.putExtra("channel_id", id);
    	startActivity(playIntent);
    	finish();
    }    
    
    
    public void applyTheme(int themeNumber) {
    	RadioUtils.applyBackground(backgroundLayout, this, themeNumber);
    }
            
    @Override
    public void onResume() {
    	super.onResume();
    	int currentTheme = RadioUtils.settings.getBackground();
    	applyTheme(currentTheme);
    }
    
    
    /**
     * Back and the X button show an interstitial instead of finishing here; onInterstitialClosed performs
     * the finish. Load failures pass false and finish immediately.
     */
    public void handleBack(boolean fromXbutton) {
    	if (fromXbutton)
        	showInterstitial();
        else
        	finish();            	
    }
    
    public void addFavorite(int channelId) {
        // Does nothing without a loaded channel or when it is already a favorite; the icon turns
        // on only if RadioUtils.addFavorite reports success.
        if (channel != null) {
	        boolean fav = RadioUtils.isFavorite(channel.getId());
	        if (!fav) {
	        	boolean success = RadioUtils.addFavorite(channel, this);
	    	    if (success) {
	    			favoriteButton.setImageResource(R.drawable.favoriteon);
	    	    }	   
	        }
        }
    }    
    
    public void removeFavorite(int channelId) {    	
          // Matches RadioUtils.favorites entries by id, so the stored entry is found even when it
          // is not the same object as channel.
          for (int i = 0; i < RadioUtils.favorites.size(); i++) {
                Channel ch = RadioUtils.favorites.get(i);                
                if (ch.getId() == channelId) {
                		RadioUtils.removeFavorite(ch, this);
	      			    favoriteButton.setImageResource(R.drawable.favoriteoff);
                }
          }
    }       
    
    
    public void setupAds() {
    	
    	setAdmobBanners(getResources().getStringArray(R.array.admob_banners));
    	setAdmobInterstitials(getResources().getStringArray(R.array.admob_interstitials));
    	setHouseInterstitialId(getResources().getString(R.string.ralrodex_interstitial));
    	setHouseBannerId(getResources().getString(R.string.ralrodex_banner));
    	setAdContainer(R.id.adContainer1);
    	loadBanner();
    	// The interstitial is loaded up front so that Back, through handleBack(true), has one to
    	// show.
    	loadInterstitial();
    	
    }
	@Override
    public void onBackPressed() {
    	handleBack(true);
    }
	 
    @Override
    public void onInterstitialClosed() {
         finish();                      		    	 
    }

    @Override
    public void onStart() {
            super.onStart();
            EasyTracker.getInstance(this).activityStart(this);
    }
    @Override
    public void onStop() {
            super.onStop();
            EasyTracker.getInstance(this).activityStop(this);
    }    	

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.showchannelinfo);
        
        // -1 when the extra is absent; loadChannel finishes the screen if the lookup for that id
        // throws.
        int channelId = getIntent().getIntExtra("channel_id", -1);
        allowPlay = getIntent().getIntExtra("allow_play", 0);
   
    	setupAds();
    	    	
        backgroundLayout = (LinearLayout) findViewById(R.id.background);
        Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/cd.ttf");
        TextView tv = (TextView) findViewById(R.id.title);
        tv.setTypeface(tf);
        tv = (TextView) findViewById(R.id.lab1);
        tv.setTypeface(tf);
        tv = (TextView) findViewById(R.id.lab2);
        tv.setTypeface(tf);
        tv = (TextView) findViewById(R.id.lab3);
        tv.setTypeface(tf);
        tv = (TextView) findViewById(R.id.lab4);
        tv.setTypeface(tf);
        tv = (TextView) findViewById(R.id.lab5);
        tv.setTypeface(tf);
        tv = (TextView) findViewById(R.id.lab6);
        tv.setTypeface(tf);
        tv = (TextView) findViewById(R.id.lab7);
        tv.setTypeface(tf);
           
                
		// Every view is bound before loadChannel, which writes to them and may finish the
		// activity.
		favoriteButton = (ImageView) findViewById(R.id.tofavorites);
        favoriteButton.setOnClickListener(this);
        playButton = (ImageView) findViewById(R.id.playnow);
        playButton.setOnClickListener(this);
        shareButton = (ImageView) findViewById(R.id.share);
        
        nameView = (TextView) findViewById(R.id.channelname);
        nameView.setTypeface(tf);
        countryView = (TextView) findViewById(R.id.channelcountry);
        countryView.setTypeface(tf);
        cityView = (TextView) findViewById(R.id.channelcity);
        cityView.setTypeface(tf);
        genreView = (TextView) findViewById(R.id.channelgenre);
        genreView.setTypeface(tf);
        addressView = (TextView) findViewById(R.id.channeladdress);
        addressView.setTypeface(tf);
        speedView = (TextView) findViewById(R.id.channelspeed);
        speedView.setTypeface(tf);
        websiteView = (TextView) findViewById(R.id.channelwebsite);
        websiteView.setTypeface(tf);
        // Underlined to show that the website text is tappable.
        websiteView.setPaintFlags(websiteView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        websiteView.setOnClickListener(this);
        flagView = (ImageView) findViewById(R.id.channelinfocountryflag);
        
        loadChannel(channelId, allowPlay);
        
    }

	@Override
	public void onClick(View view) {
		if  (view == websiteView && !channel.getWebsite().equals("Unknown") && channel.getWebsite().startsWith("http://")) {
	        final Intent intent = new Intent(Intent.ACTION_VIEW);
	        intent.setData(Uri.parse(channel.getWebsite()));
	        startActivity(intent);
		} 
		else if (view == playButton) {
			playChannel(channel.getUrl(), channel.getId());
		}
		else if (view == favoriteButton) {
			// Toggles according to the stored favorite state; removeFavorite and addFavorite each
			// update the icon.
			if (RadioUtils.isFavorite(channel.getId()))
				removeFavorite(channel.getId());
			else 
				addFavorite(channel.getId());
		}
	}
    
}
