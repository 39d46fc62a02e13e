/*
 * An about screen that shows the installed version name and a fading logo, and preloads an ad. A
 * back press goes through promptRating. If the app is already rated or the device is offline, it
 * goes straight to showInterstitial. Otherwise a dialog asks for a rating. Picking yes or no calls
 * exitOrShowAd(false), which runs RadioUtils.saveStats and finishes. onInterstitialClosed runs the
 * same two steps, so both ways out of the screen end the same way.
 */
package com.calteto.laradiola;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.calteto.laradiola.free.R;
import com.ralrodex.admanager.InterstitialListener;

public class ShowAboutBox extends InterstitialListener implements OnClickListener
{
	/**
	 * Assigned in onCreate, so applyTheme can only run after that. onResume always follows
	 * onCreate, which keeps this order.
	 */
	LinearLayout backgroundLayout;
	Button rateButton = null;
	
	
	public void applyTheme(int theme)
	{
		RadioUtils.applyBackground(backgroundLayout, this, theme);
	}
	
	/**
	 * With true, only the interstitial is requested, and finishing is left to
	 * onInterstitialClosed. With false, the interstitial is skipped and the screen finishes at
	 * once.
	 */
	public void exitOrShowAd(boolean isBackPressed)
	{
		if (isBackPressed)
			showInterstitial();
		else
		{
			RadioUtils.saveStats(this);
			finish();
		}
	}
	
					
	/**
	 * Called from onCreate so that the interstitial starts loading before the user can press back.
	 */
	public void setupAds()
	{
		setAdmobBanners(getResources().getStringArray(R.array.admob_banners));
		setAdmobInterstitials(getResources().getStringArray(R.array.admob_interstitials));
		setHouseInterstitialId(getResources().getString(R.string.ralrodex_interstitial));
		setHouseBannerId(getResources().getString(R.string.ralrodex_banner));
		
		loadInterstitial();
	}
	
	public void promptRating()
	{
		// Only ask for a rating once, and only when the store can be reached
		if (RadioUtils.stats.isRated() || !RadioUtils.isOnline())
		{
			exitOrShowAd(true);
			return;
		}
		
		// The translucent, title-less theme lets the dialogconfirm layout draw its own frame over
		// this activity.
		final Dialog dialog = new Dialog(ShowAboutBox.this, android.R.style.Theme_Translucent_NoTitleBar);		    	
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
	    dialog.setContentView(R.layout.dialogconfirm);

	    
	    TextView txt = (TextView)dialog.findViewById(R.id.confirmmessage);
	    // The font is read from assets again each time the dialog is built.
	    Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/cd.ttf");
	    TextView tv = (TextView)dialog.findViewById(R.id.title);
	    tv.setTypeface(tf);
	    txt.setTypeface(tf);
	    txt.setText(this.getString(R.string.ratingrequest));
	    
	    ImageView yesButton = (ImageView) dialog.findViewById(R.id.confirmyes);
		ImageView noButton = (ImageView) dialog.findViewById(R.id.confirmno);
	    
					
		yesButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{						
				dialog.dismiss();
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(RadioUtils.getMarketUrl(ShowAboutBox.this)));
				// The rated flag is set before the store opens, so any later call to promptRating
				// skips the dialog.
				RadioUtils.stats.setRated(true);
				startActivity(i);
				
				// Passing false finishes without an interstitial after handing off to the store.
				exitOrShowAd(false);
			}
	
		});
		
		noButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{						
				dialog.dismiss();
				exitOrShowAd(false);
			}
			
		});
		
							    
	    // Back cannot dismiss the dialog, so the user must choose yes or no, and both choices
	    // leave the screen.
	    dialog.setCancelable(false);
	    
		dialog.show();
	}


	@Override
	public void onInterstitialClosed()
	{
		RadioUtils.saveStats(this);
		finish();
	}
	
	@Override
	public void onBackPressed()
	{
		promptRating();	
	}
	
	@Override
	public void onClick(View v)
	{
		if (v == rateButton)
		{
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setData(Uri.parse(RadioUtils.getMarketUrl(this)));
			RadioUtils.stats.setRated(true);
			startActivity(i);
			
			exitOrShowAd(false);
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// If the package lookup below throws, version stays empty and lab5 shows the version
		// string with an empty argument.
		String version = "";
		
		setContentView(R.layout.showaboutscreen);
		setupAds();
		
		
		try
		{
		    PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
		    version = pInfo.versionName;
		}
		catch (Exception e)
		{}
		
		backgroundLayout = (LinearLayout) findViewById(R.id.background);
		
		Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/cd.ttf");
		TextView tv = (TextView)findViewById(R.id.lab1);
		tv.setTypeface(tf);
		tv = (TextView)findViewById(R.id.lab2);
		tv.setTypeface(tf);
		tv = (TextView)findViewById(R.id.lab3);
		tv.setTypeface(tf);
		tv = (TextView)findViewById(R.id.lab4);
		tv.setTypeface(tf);
		tv = (TextView)findViewById(R.id.lab5);
		tv.setTypeface(tf);
		// The version name fills the placeholder in the R.string.version format string.
		tv.setText(getString(R.string.version, version));
		
		Animation fadeInAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fadein);
		
        LinearLayout imageLayout = (LinearLayout) findViewById(R.id.logo);
        imageLayout.startAnimation(fadeInAnimation);
	}

	
	@Override
	public void onResume()
	{
		super.onResume();
		applyTheme(RadioUtils.settings.getBackground());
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
