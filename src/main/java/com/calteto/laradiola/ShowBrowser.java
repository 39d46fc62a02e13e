/*
 * An in-app web view for the URL passed in the "url" extra, with back, forward and close buttons,
 * an optional lyrics button and a banner ad. The progress bar is shown on the initial load and on
 * each back or forward started here. It is hidden in onPageFinished. Links the page tries to load
 * are handed to other apps through ACTION_VIEW instead of being loaded in the WebView.
 */
package com.calteto.laradiola;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.calteto.laradiola.free.R;
import com.ralrodex.admanager.InterstitialListener;

public class ShowBrowser extends InterstitialListener
{
	WebView webView = null;
	ImageView forwardButton;
	ImageView backButton;
	ImageView closeButton;
	ImageView lyricsButton;
	ProgressBar progressBar;
	String url;
	String artistName = "";
	String titleName = "";
	String lyricsText = "";
	
	static boolean pauseFlag = false;
	static boolean resumeFlag = false;
	
	
	/**
	 * runOnUiThread lets this be called from any thread. Together with hideProgress, it is the
	 * only code that changes the progress bar.
	 */
	private void showProgress()
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				progressBar.setVisibility(View.VISIBLE);
			}
		});
	}
	
	private void hideProgress()
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				// INVISIBLE keeps the bar's layout space, so the toolbar does not shift when
				// loading ends.
				progressBar.setVisibility(View.INVISIBLE);
			}
		});
	}

	public void setupAds()
	{
		setAdmobBanners(getResources().getStringArray(R.array.admob_banners));
		setAdContainer(R.id.adContainer1);
		loadBanner();
	}

	

	/**
	 * Left empty because setupAds here loads only a banner and no interstitial.
	 */
	@Override
	public void onInterstitialClosed() {}

	
	@Override
	public void onBackPressed()
	{
		// Back steps through the WebView history first and finishes only when there is nothing to
		// go back to.
		if (webView.canGoBack())
		{
			showProgress();
			webView.goBack();
		}
		else
			finish();
	}
	
	@SuppressLint({ "SetJavaScriptEnabled", "NewApi" })
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Android requires window features to be requested before setContentView, so this call
		// must stay above it.
		requestWindowFeature(Window.FEATURE_NO_TITLE); 
		
		setContentView(R.layout.showbrowser);
		setupAds();
		
		url = getIntent().getStringExtra("url");
        if (url == null)
        	url = "";

        lyricsText = getIntent().getStringExtra("track_lyrics");

        if (lyricsText == null)
        	lyricsText = "";
        
		artistName = getIntent().getStringExtra("artist_name");
        if (artistName == null)
        	artistName = "";
        
        titleName = getIntent().getStringExtra("track_title");
        
        if (titleName == null)
        	titleName = "";

		webView = (WebView) findViewById(R.id.appwallbrowser);
		progressBar = (ProgressBar) findViewById(R.id.progressBar1);
		backButton = (ImageView) findViewById(R.id.back);
		forwardButton = (ImageView) findViewById(R.id.forward);
        closeButton = (ImageView) findViewById(R.id.close);
        lyricsButton = (ImageView) findViewById(R.id.lyrics);
        
        // The lyrics button appears only when lyrics were passed, and is otherwise removed from
        // the layout.
        if (!lyricsText.equals(""))
        {
        	lyricsButton.setVisibility(View.VISIBLE);
        	lyricsButton.setOnClickListener(new OnClickListener()
        	{
        		@Override
        		public void onClick(View v)
        		{
        			LyricDialog ld = new LyricDialog(ShowBrowser.this, titleName, artistName, lyricsText);
        			ld.show();
        		}
        	});
        }
        else
        	lyricsButton.setVisibility(View.GONE);
        
        Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/cd.ttf");
        TextView tv = (TextView)findViewById(R.id.title);
        tv.setTypeface(tf);
        
        forwardButton.setOnClickListener(new OnClickListener()
        {
			@Override
			public void onClick(View v)
			{
				if (webView.canGoForward())
				{
					showProgress();
					webView.goForward();
				}
			}
        });
        
        backButton.setOnClickListener(new OnClickListener()
        {
			@Override
			public void onClick(View v)
			{
				if (webView.canGoBack())
				{
					showProgress();
					webView.goBack();
				}
			}
	    });
        
        closeButton.setOnClickListener(new OnClickListener()
        {
			@Override
			public void onClick(View v)
			{
				finish();
			}
        });
		
        
        WebSettings settings = webView.getSettings();
        settings.setUseWideViewPort(true);
        settings.setSupportZoom(true);
        settings.setJavaScriptEnabled(true);
        settings.setLoadWithOverviewMode(true);
        settings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        settings.setPluginState(WebSettings.PluginState.ON_DEMAND);

        // A scale of 1, combined with a wide viewport and overview mode, starts the page zoomed
        // out to fit the screen.
        webView.setInitialScale(1);
        
        showProgress();
	
        // Passing true also clears cached files on disk, so each visit fetches the page fresh.
        webView.clearCache(true);
        
        webView.setWebViewClient(new WebViewClient()
        {
            @Override
			public void onPageFinished(WebView view, String url)
            {
             	hideProgress();
             	
                // The focus request runs only on KitKat and later.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
    			    webView.requestFocus();
            }
            
            // Links are opened outside of this browser
            @Override
			public boolean shouldOverrideUrlLoading(WebView view, String url)
            {
                // Every link is passed to another app, and returning true stops the WebView from
                // loading it. If no app can handle the link, the stack trace is printed and
                // nothing opens.
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                try {
                    startActivity(i);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
                
                return true;
            }
        });
        
        // The WebView draws in a software layer instead of a hardware one.
        webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        // With an empty URL nothing is loaded, so the progress bar shown above is not hidden by
        // onPageFinished.
        if (!url.equals(""))
        	webView.loadUrl(url);
	}

	

	@Override
	public void onPause()
	{
		// Any exception from webView.onPause is swallowed, so super.onPause still runs. onResume
		// below follows the same pattern.
		try
		{
			webView.onPause();
		}
		catch (Exception e)
		{}
		
		super.onPause();
	}


	@Override
	protected void onResume()
	{
		try
		{
			webView.onResume();
		}
		catch (Exception e)
		{}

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
