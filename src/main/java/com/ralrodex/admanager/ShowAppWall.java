package com.ralrodex.admanager;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.StringTokenizer;
import java.util.Vector;

public class ShowAppWall extends InterstitialListener
	implements View.OnClickListener
{
	ImageView backButton = null;
	WebView webView = null;
	private ProgressDialog progressDialog;
	/**
	 * Shared by all instances and only ever appended to. Entries are page URLs or the markers
	 * ADMOB and INTERSTITIAL, and chooseNetwork never loads the markers as pages.
	 */
	static Vector<String> networks = new Vector<String>();
	/**
	 * Set true after a fetch attempt ends, whether it succeeded or fell back, so the list is
	 * fetched at most once per process.
	 */
	static boolean loaded = false;
	static boolean loading = false;
	boolean showAlert = false;
	boolean dialogMode = false;
	boolean disableToolbar = false;
	
	/**
	 * Copies the window's current attributes and only widens both dimensions to fill the parent,
	 * because the dialog theme would otherwise wrap the content.
	 */
	@SuppressWarnings("deprecation")
	public static void fillWindow(Window window)
	{
		WindowManager.LayoutParams params = new WindowManager.LayoutParams();    	
		params.copyFrom(window.getAttributes());
		params.height = android.view.WindowManager.LayoutParams.FILL_PARENT;    	
		params.width = android.view.WindowManager.LayoutParams.FILL_PARENT;
		window.setAttributes(params);    		
	}	

	/**
	 * Keeps only non-marker entries and picks one through AdManager.randomInt on their count. For
	 * example, [ADMOB, urlA, urlB] can return urlA or urlB. If only markers remain, or the list is
	 * empty, it returns appsPageUrl.
	 */
	public static String chooseNetwork(Activity context)
	{
		Vector<String> temp = new Vector<String>();
		
		for (int i = 0; i < networks.size(); i++)
		{
			String network = networks.elementAt(i);
			
			if (!network.equals("ADMOB") && !network.equals("INTERSTITIAL"))
			{
				temp.addElement(network);
			}
		}
		
		if (temp.size() == 0)
		{
			temp.addElement(AdManager.appsPageUrl);
		}
		
		return temp.elementAt(AdManager.randomInt(temp.size()));
	}

	/**
	 * Callers may invoke this repeatedly; once the flags record a running or finished fetch, no
	 * new thread starts.
	 */
	static void loadNetworksAsync()
	{
		if (!loading && !loaded)
    	{
			// load the networks list from the server in a separate thread
			
    		Thread thread = new Thread(new Runnable() 		
    		{
    			@Override
    			public void run()
    			{
    				loading = true;
    				
    				try
    				{
    					fetchNetworks();
    					loaded = true;
    					loading = false;
    				}
    				catch(Exception ex)
    				{
    					// On any fetch failure, the default apps page becomes the only added
    					// entry, so later page choices still have something to load.
    					networks.addElement(AdManager.appsPageUrl);
    					loaded = true;
    					loading = false;
    				}
    			}
    		});
    		
    		thread.start();
    	}
		    										
	}

	/**
	 * Makes one random draw over the whole list, markers included, so separate calls can give
	 * different answers; an empty list always gives false.
	 */
	public static boolean isAdMobSelected()
	{
		boolean result = false;
		
		if (networks.size() == 0)
		{
			result = false;
		}
		else
		{
			String network = networks.elementAt(AdManager.randomInt(networks.size()));
			
			if (network.equals("ADMOB") || network.equals("INTERSTITIAL"))
			{
				result = true;
			}
			else
			{
				result = false;
			}
		}
		
		return result;
	}

	/**
	 * Opens the app wall when its network list allows it, and says whether it did.
	 */
	public static boolean showIfAvailable()
	{
		// Declines before the fetch attempt has finished, when AdManager reports activation, or
		// when the draw lands on a marker. FLAG_ACTIVITY_NEW_TASK lets the activity start from a
		// context that may not be an activity.
		if (!loaded || AdManager.isActivated() || isAdMobSelected())
			return false;
		AdManager.appContext.startActivity(new Intent(AdManager.appContext, ShowAppWall.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		return true;
	}

	// Read the "##"-separated list of networks from the server.
	
	public static void fetchNetworks() throws Exception
    {
		// The server receives the app code and country code as the appcode and cc query
		// parameters.
		String url = AdManager.wallUrl + "?appcode=" + AdManager.appCode + "&cc=" + AdManager.countryCode;
		HttpURLConnection connection = null;
		URL serverAddress = null;
		
		serverAddress = new URL(url);
		connection = (HttpURLConnection) serverAddress.openConnection();
		connection.setDoInput(true);
		connection.setDoOutput(false);
		connection.setUseCaches(false);
		// Connect and read each time out after 10 seconds; the exception then reaches
		// loadNetworksAsync, which falls back to the default page.
		connection.setConnectTimeout(10000);
		connection.setReadTimeout(10000);
		connection.setRequestMethod("GET");                         
                                
		BufferedReader rd = new BufferedReader(new InputStreamReader(connection.getInputStream()));
		String line;
		String response = "";
		
		try
		{
			while ((line = rd.readLine()) != null)
			{
				// Lines are joined with no separator, so line breaks in the response vanish before
				// splitting.
				response += line;
			}
		}
		finally
		{
			rd.close();
			connection.disconnect();
		}
		
		// A body of just ERROR, ignoring surrounding whitespace, counts as a failure and triggers
		// the fallback.
		if (response.trim().equals("ERROR"))
		{
			throw new Exception("Error while getting data");
		}
		else if (response.indexOf("##") != -1)
		{
			// StringTokenizer treats each # as a separate delimiter and skips empty tokens. So
			// "urlA##urlB" gives urlA and urlB, and a single # inside an entry also splits it.
			StringTokenizer st = new StringTokenizer(response, "##");
			
			while (st.hasMoreTokens())
			{
				try
				{
					String network = st.nextToken();
					
					networks.addElement(network);
				}
				catch(Exception ex)
				{
					ex.printStackTrace();
				}
			}
		}
		else
		{
			// A non-blank response without ## becomes a single entry; a blank response adds
			// nothing, and chooseNetwork then falls back to appsPageUrl.
			if (response != null && !response.trim().equals(""))
			{
				networks.addElement(response);
			}
		}
    }

    private void showProgress() 
    {
    	// In dialog mode no spinner is ever created, so showProgress and hideProgress do nothing;
    	// errors while showing or dismissing are ignored.
    	if (progressDialog == null && !dialogMode)
    	{
    		progressDialog = new ProgressDialog(this);
    		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    		progressDialog.setMessage("Loading...");
    	}
    	
    	if (progressDialog != null)
    	{
    		try
    		{
    			progressDialog.show(); 
    		}
    		catch(Exception ex) {}
    	}
    }

    private void hideProgress() 
    {
    	if (progressDialog != null && progressDialog.isShowing())
    	{
    		try
    		{
    			progressDialog.dismiss();
    		}
    		catch(Exception ex) {}
    	}
    }		

	public boolean isNetworkAvailable() 
	{
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		return cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isConnectedOrConnecting();
	}
	
	public void onBackPressed() 
	{
		finish();
	}
	
    public void onClick(View v) 
    {
    	if (v == backButton)
    	{
    		finish();
    	}    		
    }

    @SuppressLint({ "SetJavaScriptEnabled", "NewApi" })
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        
        // The defaults are: the offline alert is shown, full-screen mode is used, and the toolbar
        // is visible.
        showAlert = getIntent().getBooleanExtra("showalert", true);
        dialogMode = getIntent().getBooleanExtra("dialogmode", false);
        disableToolbar= getIntent().getBooleanExtra("disabletoolbar", false);
        
        String tempAddress = getIntent().getStringExtra("addressoverride");
        
        if (tempAddress == null)
        {
        	tempAddress = "";
        }
        
        // The theme must be set before setContentView for the dialog look to apply.
        if (dialogMode)
        {
        	setTheme(android.R.style.Theme_Dialog);
        }        
        
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.showappwall);
        
            
        // When offline the activity closes before the WebView is looked up, leaving webView null;
        // the try blocks in onPause, onResume and onDestroy let that case pass.
        if (!isNetworkAvailable())
    	{
        	if (showAlert)
        	{
        		AdManager.showToast(this, "No Connection", Toast.LENGTH_SHORT);        		
        	}

        	finish();
    	}
        else
        {        	        	
        	webView = (WebView) findViewById(R.id.appwallbrowser);
        	
        	LinearLayout topLayout = (LinearLayout) findViewById(R.id.topBar);
        	
        	if (disableToolbar)
        	{
        		topLayout.setVisibility(View.GONE);
        	}
        	
        	if (dialogMode)
        	{
        		fillWindow(getWindow());
        		topLayout.setVisibility(View.GONE);
        	}
        	else
        	{      
        		applyStyle(style);
        	}
        	
        	// With no override, the page comes from the random non-marker choice, or from
        	// appsPageUrl if there is none.
        	if (tempAddress.equals(""))
        	{
        		tempAddress = chooseNetwork(this);
        	}
        	
        	WebSettings webSettings = webView.getSettings();
        	webSettings.setUseWideViewPort(true);
        	webSettings.setSupportZoom(true);        	
        	webSettings.setBuiltInZoomControls(true);            	
        	webSettings.setJavaScriptEnabled(true);
        	webSettings.setLoadWithOverviewMode(true);
        	webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
            webSettings.setPluginState(WebSettings.PluginState.ON_DEMAND);
        	
            showProgress();
            
            webView.setWebChromeClient(new WebChromeClient()); 

            // setLayerType exists from API 11 on, so older devices skip it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            {
            	// render the web view with a software layer
            	
            	webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }

            webView.setWebViewClient(new WebViewClient()
            {
            	public void onPageFinished(WebView view, String url)
            	{ 
            		hideProgress();
            		webView.requestFocus(View.FOCUS_DOWN);
            	}
            	
            	public boolean shouldOverrideUrlLoading(WebView view, String url)
            	{
            		if (url != null && url.startsWith("market://"))
            		{
            			try
            			{
            				startActivityForResult(new Intent(Intent.ACTION_VIEW, Uri.parse(url)), 0);
            			}
            			catch (ActivityNotFoundException ex)
            			{
            				ex.printStackTrace();
            			}
            			return true;
            		}
            		else
            		{
            			return false;
            		}
            	}
            });
            
        	webView.loadUrl(tempAddress);	        	
            backButton = (ImageView) findViewById(R.id.backfromappwall);    
            backButton.setOnClickListener(this);            
        }
    }    
    
    @Override
    public void onInterstitialClosed()
    {
    	
    }
       
	@Override
	public void onDestroy()
	{		
 	   try
 	   {
 		   // Loading a blank page before teardown stops the current page's content; the exception
 		   // catch covers a WebView that was never set up.
 		   webView.loadUrl("about:blank");
 	   }
 	   catch(Exception ex) {}
	   
 	   super.onDestroy();	       	   
	}		
	
    @Override
    public void onPause()
    {
 	   try
 	   {
 		   webView.onPause();
 	   }
 	   catch (Exception e) {}
 	   
        super.onPause();
    }
    
      
    @Override
    protected void onResume() 
    {
 	   try
  	   {
 		   webView.onResume();
  	   }
  	   catch(Exception ex) {}
    	super.onResume();
    }

    @Override
    public void onStart() 
    {
		super.onStart();
		// The analytics start and stop calls are paired with onStart and onStop so visible time
		// for this screen is tracked.
		EasyTracker.getInstance(this).activityStart(this);
    }
    
    @Override
    public void onStop() 
    {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);    	
    }      
}
