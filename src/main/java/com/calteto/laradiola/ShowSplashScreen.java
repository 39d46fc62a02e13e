/*
 * Shows a fading logo while SplashLoaderThread works in the background and posts tagged messages
 * to SplashHandler. "stepdone" updates the status text. "error" shows an optional toast and
 * closes. "startapp" loads data, settings and stats into RadioUtils, counts the launch and opens
 * ShowPlayRadio with the last station. finishRequested, set by back, blocks the startapp step and
 * closes the splash on the next stepdone.
 */
package com.calteto.laradiola;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.calteto.laradiola.free.R;
import com.ralrodex.admanager.AdManager;
import com.ralrodex.admanager.InterstitialListener;

public class ShowSplashScreen extends InterstitialListener
{
	// Controles de la vista
	TextView statusView = null;
	TextView titleView = null;
	
	// Manejador de mensajes
    SplashHandler handler = new SplashHandler();

    // Flag para solicitar fin del splash mientras se executa el backgroundworker
    boolean finishRequested = false;
    
	private class SplashHandler extends Handler
	{
		@Override
		public void handleMessage(Message msg) 
		{
			String tag = msg.getData().getString("tag");
			String content = msg.getData().getString("content");

			// Procesar el mensaje
			if ( tag.equals("stepdone") )      
			{
				if ( finishRequested )
					finishSplash();
				else
					statusView.setText(content);
			}
			else if ( tag.equals("error") )
			{
				// Failures while showing the toast or finishing are swallowed.
				try
				{
					if ( !content.equals("") )
						RadioUtils.showToast(ShowSplashScreen.this, content, Toast.LENGTH_SHORT);
					ShowSplashScreen.this.finish();
				}
				catch (Exception e)
				{
				}
			}
			else if ( tag.equals("startapp") && !finishRequested )
			{
				// Data and settings are loaded before the stats and the main screen, which read
				// them through RadioUtils.
				RadioUtils.loadAllData(ShowSplashScreen.this);
				RadioUtils.loadSettings(ShowSplashScreen.this);
				RadioUtils.loadStats(ShowSplashScreen.this);

				// Example: a stored launch count of 4 becomes 5 and is saved at once.
				RadioUtils.stats.setLaunchCount(RadioUtils.stats.getLaunchCount() + 1);
				RadioUtils.saveStats(ShowSplashScreen.this);

				openPlayRadio();
			}
		}
	}

	// Abrir la ventana principal
	public void openPlayRadio()
	{
		Intent i = new Intent(this, ShowPlayRadio.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    // The last station id goes to ShowPlayRadio as channel_id; the splash then finishes.
	    i.putExtra("channel_id", RadioUtils.loadLastStation(this));
		startActivity(i);
		finish();
	}
	
	// Cerrar este splash
	public void finishSplash()
	{
		finish();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.showsplashscreen);

		Typeface plain = Typeface.createFromAsset(getAssets(), "fonts/cd.ttf");

	    // Init runs first, then the mode is set and the launch registered; a failing
	    // registerLaunch is ignored so startup continues.
	    AdManager.init(this, getString(R.string.spinkeyappcode));
	    AdManager.setFreeMode(RadioUtils.isProVersion(this));
	    try { AdManager.registerLaunch(this, getString(R.string.spinkeyappcode)); } catch (Exception e) { }

	    titleView = (TextView)findViewById(R.id.title);
		titleView.setTypeface(plain);
		
		statusView = (TextView)findViewById(R.id.splashstatus);
		statusView.setTypeface(plain);
		
	    ((TextView)findViewById(R.id.lab2)).setTypeface(plain);

	    Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fadein);
	    ((LinearLayout)findViewById(R.id.logo)).startAnimation(anim);

	    // Comenzar el backgroundworker que carga todo en background
	      SplashLoaderThread thread = new SplashLoaderThread(handler, this);
	      thread.start();
	}
	
	@Override
	public void onBackPressed()
	{
		// Set before finish so a later message from the still running loader cannot open the main
		// screen.
		finishRequested = true;
		finish();
	}
	
	@Override
	public void onInterstitialClosed()
	{
		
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
