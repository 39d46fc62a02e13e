/*
 * Keeps a process-wide static registry of banner and interstitial ad networks and decides whether
 * the device counts as activated. init stores the application context and derives the phone id
 * from an encrypted file. When the device is not activated, it seeds each list and backup with one
 * fixed network. It then builds a shared HTTP client with a cookie manager and starts a thread
 * that polls the balancer every five seconds while online, until getNetworks2 marks the settings
 * loaded. downloadNetworksSettings2 parses the reply into the lists and backups, and can write or
 * delete the ip.id file that isActivated compares against the phone id. init must run first, since
 * most methods use appContext or httpClient.
 */
package com.ralrodex.admanager;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.concurrent.CopyOnWriteArrayList;

public class AdManager {


	public static String appsPageUrl = "http://www.adserver.example/appscripts/getappspage.php";
	public static String wallUrl = "http://www.adserver.example/appscripts/getwallurl.php";
	/**
	 * Queried by getNetworks2 with appcode, ccode and uid parameters to fetch the network records.
	 */
	public static String balancerUrl = "https://www.adserver.example/appscripts/adbalancer2.php";

	/** The app code. customer Id */
	public static String appCode = "all";

	/** The country code. */
	public static String countryCode = Locale.getDefault().getCountry();
	/** The phone id. The User Id*/
	public static String phoneId = "";

	private static String unusedText = "";

	/**
	 * Set at the end of init; after that, a repeat call to init only refreshes appContext and
	 * returns.
	 */
	static boolean initialized = false;

	/**
	 * Becomes true once getNetworks2 reads a complete reply, even an empty one, which ends the
	 * polling loop started in init.
	 */
	private static boolean networksLoaded = false;

	/** set to true to use Free functionality */
	public static boolean freeMode = false;




	/**
	 * Called by registerLaunch with the same three query parameters; the response body is
	 * discarded.
	 */
	static String networksUrl = "https://www.adserver.example/appscripts/appcall2.php";
   
	
	/** The banner networks. */
	 private static List<AdNetwork> bannerNetworks = new CopyOnWriteArrayList<AdNetwork>();

	/** The interstitial networks. */
	private static List<AdNetwork> interstitialNetworks = new CopyOnWriteArrayList<AdNetwork>();

	/**
	 * Records with priority 0 land here instead of in the lists. init sets both to a fixed network
	 * when the device is not activated, and free mode or a 'free' reply clears them.
	 */
	private static AdNetwork backupBannerNetwork = null;
	private static AdNetwork backupInterstitialNetwork = null;

    /** The Constant logTag. */
    static  String logTag = "AdEngine";
    
    /**
     * Log hook; currently does nothing.
     *
     * @param msg Log message
     */
    public static void log(String msg) {
    }



	/**
	 * Holds the application context rather than the activity so it can be kept statically; the id
	 * files live under its files directory.
	 */
	static Context appContext = null;
    public static void init(Activity activity, String appCode2)
	{
		
		// Refreshed on every call, before the initialized check, so a later activity replaces the
		// stored context.
		appContext = activity.getApplicationContext();
		if (initialized) return;
		
		// Must come after appContext is set, because the phone id is read from or written to the
		// app's files directory.
		phoneId = getPrivatePhoneId();

		appCode = appCode2;
		String deviceCountryCode = countryCode;
		// An empty device country becomes "all", the same default that appCode starts with.
		if (deviceCountryCode.equals("")) deviceCountryCode = "all";
        countryCode = deviceCountryCode;

        // Without a stored ip.id that matches the phone id, each list and backup starts with one
        // fixed network, so the lists are non-empty before the balancer answers.
        if (!isActivated())
		{
			backupBannerNetwork = new AdNetwork("admob",1);
			bannerNetworks.add(new AdNetwork("admob",1));
			backupInterstitialNetwork = new AdNetwork("admob",1);
			interstitialNetworks.add(new AdNetwork("admob",1));
		}
		log("Init() cc: "+deviceCountryCode+ " appCode: "+appCode + " phoneCode: "+phoneId);

		// One shared client for registerLaunch and getNetworks2; both read this static field and
		// therefore depend on init having run.
		httpClient = new OkHttpClient();

		// Installing the manager as the process default and accepting all cookies lets successive
		// balancer calls carry cookies.
		cookieManager = new CookieManager();
		CookieHandler.setDefault(cookieManager);
		cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ALL);
		httpClient.setCookieHandler(cookieManager);

		// Poll the ad balancer until the network settings have been loaded
        new Thread(new Runnable(){
            public void run(){
                // The loop ends only when getNetworks2 sets networksLoaded after a complete read;
                // while offline it just sleeps and checks again every five seconds.
                while (!networksLoaded ) {
                	if (isOnline(appContext))downloadNetworksSettings2();
                	try {
                		Thread.sleep(5000);
                	} catch (InterruptedException e) {}
                }
            }

        }).start();


        ShowAppWall.loadNetworksAsync();
		// Set last, so an exception earlier in init leaves it false and a later call runs the
		// setup again.
		initialized = true;
		
		
	}
	
	/**
	 * Shows a custom toast on the UI thread.
	 *
	 * @param activity Activity to show the toast in
	 * @param text     Message
	 * @param duration Toast duration
	 */
public static void showToast(final Activity activity, final String text, final int duration) {
		
	    // Inflating views and showing a Toast must happen on the UI thread, so the whole body is
	    // posted there and callers may use any thread.
	    activity.runOnUiThread(new Runnable() {
	        public void run() {
			      LayoutInflater inflater = activity.getLayoutInflater();
			      View layout = inflater.inflate(R.layout.toast,
			                                     (ViewGroup) activity.findViewById(R.id.toast_layout_root));

			      ImageView image = (ImageView) layout.findViewById(R.id.toasticon);
			      image.setImageResource(R.drawable.spinkeyicon);
			      TextView textView = (TextView) layout.findViewById(R.id.toastmex);
			      textView.setText(text);

			      // The toast shows the inflated custom layout with a fixed icon and the given
			      // text, centred vertically.
			      final Toast toast = new Toast(activity.getApplicationContext());
			      toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
			      toast.setDuration(duration);
			      toast.setView(layout);
			      toast.show();
	        }
	    });
	    
	}
	
	
    /**
     * Shows the house interstitial page; its host's onInterstitialClosed runs when it closes.
     */
    public static void showInterstitial(Activity activity, String url)
    {
    	// The activity must implement InterstitialListener or the cast throws ClassCastException;
    	// the dialog later calls its onInterstitialClosed.
    	new HttpInterstitialDialog((InterstitialListener) activity, url).show();
    }

    /**
     * Reports this launch of the app to the ad server, in the background.
     */
    public static void registerLaunch(Activity activity, final String appCode2)
    {
    	// Runs on a new thread because execute() blocks; it sends appCode2 rather than the stored
    	// appCode, plus the country code and phone id set by init.
    	new Thread(new Runnable() {
    		public void run() {
    			try {
    				Request request = new Request.Builder()
    					.url(networksUrl + "?appcode=" + appCode2 + "&ccode=" + countryCode + "&uid=" + phoneId)
    					.build();
    				// Closing the body releases the connection. Any error, including a null
    				// httpClient before init, is printed and ignored.
    				httpClient.newCall(request).execute().body().close();
    			} catch (Exception e) {
    				e.printStackTrace();
    			}
    		}
    	}).start();
    }

    /**
     * Returns the private phone id, creating and storing it on first use.
     */
    public static String getPrivatePhoneId()
    {
    	           // Stays empty, and is returned as is, if reading or decryption throws.
    	           String content = "";
    	           RandomAccessFile f = null;
    	           
			   		try {
			   			File gpxfile = new File(appContext.getFilesDir(), "p.id");
			   			
			   			// On first use, a six-character id from SecurityUtils is encrypted as hex
			   			// and stored in p.id. Later calls decrypt the file, so the id stays the
			   			// same across launches even when it came from the random fallback.
			   			if (!gpxfile.exists())
			   			{
			   				String deviceId = SecurityUtils.getDeviceId(appContext);
			   				content = deviceId;
			   				f = new RandomAccessFile(gpxfile, "rw");
			   				String encrypted = SecurityUtils.encrypt("YOUR_PHONE_ID_KEY", content);
						    f.writeBytes(encrypted);
						    // writeBytes writes one byte per char, which fits the ASCII hex text;
						    // setLength trims the file to exactly that text.
						    f.setLength(encrypted.length());
						    f.close();
						    
			   				log("GONNA WRITE THECODE: "+content);
			   			}
			   			else
			   			{
				           f = new RandomAccessFile(gpxfile, "r");
					       // Reads the whole file as the hex ciphertext written by the branch
					       // above.
					       byte[] buffer = new byte[(int)f.length()];
					       f.readFully(buffer);
					       String encrypted = new String(buffer).toString();
				           content = SecurityUtils.decrypt("YOUR_PHONE_ID_KEY", encrypted);
			   				log("GONNA READ THECODE: "+content);

			   			}
			   		} catch (Exception e) {
			   			e.printStackTrace();
			   		}finally {
			   		    try { f.close(); } catch (Exception e2) {}
			   		}
			   		
			   		return content;
    }
    
    
    /**
     * With disable true, deletes ip.id, which makes isActivated false unless free mode is on.
     * Otherwise writes the encrypted phone id to ip.id once.
     */
    public static void saveIpId(boolean disable){
    	if (disable)
    	{
             File gpxfile = new File(appContext.getFilesDir(), "ip.id");
             gpxfile.delete();
    		return;
    	}
    	
          String theCode = "";
          RandomAccessFile f = null;
          
	   		try {
	   			File gpxfile = new File(appContext.getFilesDir(), "ip.id");
	   			
	   			if (!gpxfile.exists())
	   			{
	   				String deviceId = getPrivatePhoneId();
	   				theCode = deviceId;
	   			}
	   			else
	   			{
	   				// An existing file is kept as it is and never overwritten here; the finally
	   				// block still runs.
	   				return;
	   			}
	   			
	   			
	            // Create a new output stream to write to the file
				    f = new RandomAccessFile(gpxfile, "rw");
				    // Encrypted under a separate key seed from p.id, and readIpId must decrypt it
				    // with the same seed.
				    String encrypted = SecurityUtils.encrypt("YOUR_IP_ID_KEY", theCode);
				    f.writeBytes(encrypted);
				    f.setLength(encrypted.length());
				    f.close();
				    
	   				log("GONNA WRITE THECODE: "+theCode);

	   		} catch (Exception e) {
	   			e.printStackTrace();
	   		} finally {
	   		    try { f.close(); } catch (Exception e2) {}
	   		}
    }
    
    /**
     * True while an active network is connected or connecting; the polling thread uses it to skip
     * requests while offline.
     */
    public static boolean isOnline(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isConnectedOrConnecting();
    }
    
    
    /**
     * Linear search by exact tag that returns null when the tag is absent;
     * downloadNetworksSettings2 uses it to replace an entry carrying the same tag.
     */
    public static AdNetwork getBannerNetworkByTag(String tag){
    	log("getBannerNetworkByTag  "+tag);
           AdNetwork found = null;
    	for (AdNetwork n : bannerNetworks) {
  		  if (n.getTag().equals(tag))
  		  {
  			  found = n;
  			  break;
  		  }
  	  }
    	return found;
    }
    
    public static AdNetwork getInterstitialNetworkByTag(String tag){
        AdNetwork found = null;
 	// Same search as the banner lookup, over the interstitial list.
 	for (AdNetwork n : interstitialNetworks) {
		  if (n.getTag().equals(tag))
		  {
			  found = n;
			  break;
		  }
	  }
 	return found;
 }
    
    
    /**
     * Reads the Phone ID stored in this phone if it is already activated
     * @return Phone Id, or an empty string
     */
    public static String readIpId(){
    	// Stays empty when ip.id is absent or unreadable, which isActivated treats as not
    	// activated.
    	String closeness = "";
    	RandomAccessFile f = null;
    	try {
    			
    			File gpxfile = new File(appContext.getFilesDir(), "ip.id");
    			
    			if (gpxfile.exists())
    			{
				    f = new RandomAccessFile(gpxfile, "r");
				    byte[] buffer = new byte[(int)f.length()];
				    f.readFully(buffer);
				    String encrypted = new String(buffer).toString();
				    closeness = SecurityUtils.decrypt("YOUR_IP_ID_KEY", encrypted);
 				   log("GONNA READ THECODE: "+closeness);
    			}
    		
    		} catch (Exception e) {
    			e.printStackTrace();
    		} finally {
    		    try { f.close(); } catch (Exception e2) {}
    		}
    	return closeness;
    }
    
    
    public static int randomInt(int max)
    {
	    Random generator = new Random();
	    
	    // Returns a value from 0 to max-1; max must be positive or nextInt throws, so both callers
	    // check for an empty list first.
	    return generator.nextInt(max);
    }
    
    /**
     * Gets a random Banner network.
     *
     * @return the random banner network
     */
    public static AdNetwork getRandomBannerNetwork(){
    	  AdNetwork network = null;
    	  log("getRandomBannerNetwork bannerNetworks.size() "+bannerNetworks.size());
    	  // An empty list, as after free mode or a 'free' reply, yields null.
    	  if (bannerNetworks.size() == 0){
    		  log("getRandomBannerNetwork size = 0 ");
    		  return null;
    	  }
    	  // Every entry has an equal chance and priority plays no part. Example: with three
    	  // networks, randomInt(3) gives index 0, 1 or 2.
    	  int i = AdManager.randomInt(bannerNetworks.size());
    	  log("getRandomBannerNetwork i "+i);
    	  network = bannerNetworks.get(i);
    	  return network;
      }
    
    
    
    public static AdNetwork getRandomInterstitialNetwork()
    {
    	AdNetwork network = null;
    	// Null on an empty list; otherwise a uniform pick, as for banners.
    	if (interstitialNetworks.size() == 0)return null;
        network = interstitialNetworks.get(AdManager.randomInt(interstitialNetworks.size()));
        return network;
    }
    
    
    
    
    
    /**
     * Enabling clears both lists and backups and makes isActivated return true. Disabling only
     * resets the flag and leaves the lists as they are.
     */
    public static void setFreeMode(boolean enable)
	   {
		  AdManager.freeMode = enable;
		  if (enable){
			  if (bannerNetworks != null)bannerNetworks.clear();
			  if (interstitialNetworks != null)interstitialNetworks.clear();
		  }
		  if (enable)
		  {
			   backupBannerNetwork = null;
			   backupInterstitialNetwork = null;
		  }
	   }
    
    
    /**
     * Free mode returns true at once. Otherwise activation needs a non-empty ip.id whose decrypted
     * text equals the phone id from p.id; any exception leaves the result false.
     */
    public static boolean isActivated()
	  {
		  boolean enabled = false;
		  
		  if (freeMode) {
			    return true;
		  }
		  
		  try {
			  if (!readIpId().equals("")){
			     enabled = readIpId().equals(getPrivatePhoneId());
			  }
		  }catch (Exception e) {
		  }
		  return enabled;
	  }





	static OkHttpClient httpClient;

	static CookieManager cookieManager;
	
	public static void downloadNetworksSettings2()
    {
		log("downloadNetworksSettings()");
    	log("downloadNetworksSettings()::GOING");
      String networks = getNetworks2();     
      networks = networks.trim();
      
      log("downloadNetworksSettings()::networks: "+networks);
      // getNetworks2 returns "no" on any failure, so a failed call changes nothing.
      if (networks == null || networks.equals("no") || networks.equals(""))return;
      // Records are separated by '#' and their fields by commas, as tag, type, priority, active.
      // Example: "x,banner,2,yes#y,interstitial,0,yes" adds x to the banner list if x is a
      // supported tag and makes y the backup interstitial network.
      StringTokenizer st0 = new StringTokenizer(networks, "#");
       while (st0.hasMoreTokens()){
    	   try{
    	       String networkString = st0.nextToken();
               StringTokenizer st = new StringTokenizer(networkString, ",");   
               
               // Tag and type are lower-cased before matching. A record with fewer than four
               // fields throws NoSuchElementException and is skipped by the outer catch.
               String tag = st.nextToken().toLowerCase();
               String typ = st.nextToken().toLowerCase();
               
               // A 'free' tag writes ip.id, which activates the device, empties both lists and
               // backups, including entries from earlier records, and stops parsing.
               if (tag.equals("free")){
            	   log("TAG IS FREEtag: " + "["+tag+"]");
            	   saveIpId(false);
            	   
            	   bannerNetworks.clear();
            	   interstitialNetworks.clear();
                   backupBannerNetwork = null;
                   backupInterstitialNetwork = null;
        		  return;
               }else{
            	   log("TAG ISNOTFREEE "+"TAG IS tag: " + "["+tag+"]");
               }
               
               int priority = 1;
               // A missing or non-numeric priority falls back to 1.
               try{
            	   priority = Integer.valueOf(st.nextToken());;
               }catch (Exception e) {
            	   priority = 1;
			  }
               String active = st.nextToken();
    		  
    		  
    		  log("downloadNetworksSettings():: tag: "+tag+" priority: "+priority+" active: "+active+" type: "+typ);
    		  
    		  if (typ.equals("banner")){
    			  // Every banner record deletes ip.id, so the device stays deactivated until a
    			  // later reply carries a 'free' record.
    			  saveIpId(true);
    			  AdNetwork existing = AdManager.getBannerNetworkByTag(tag);
    			  // A repeated tag replaces the earlier entry rather than adding a second one; an
    			  // inactive or backup record simply drops it.
    			  if (existing != null){
    				  bannerNetworks.remove(existing);
    			  }
    			  AdNetwork n = new AdNetwork(tag,priority);
    			  // Priority 0 marks the backup, which never enters the random-pick list. Other
    			  // records are added only when active is exactly lower-case "yes" and the tag is
    			  // supported.
    			  if (priority == 0){
    				  log("downloadNetworksSettings()::NEW Backup Banner Network");
    				  AdManager.setBackupBannerNetwork(n);
    			  }else{
    				  if (active.equals("yes"))addBannerNetwork(n);
    			  }
    		  }else if (typ.equals("interstitial")){
    			  AdNetwork existing = AdManager.getInterstitialNetworkByTag(tag);
    			  if (existing != null){
    				  interstitialNetworks.remove(existing);
    			  }
    			  AdNetwork n = new AdNetwork(tag,priority);
    			  if (priority == 0){
    				  log("downloadNetworksSettings()::NEW Backup Interstitial Network");
    				  AdManager.setBackupInterstitialNetwork(n);
    			  }else{
    				  if (active.equals("yes"))addInterstitialNetwork(n);
    			  }
    		  }
    	   }
    	  catch (Exception e) {
    		  e.printStackTrace();
			  }
       }
    }

	
	public static String getNetworks2(){
    	   log("getNetworks()  cc:"+countryCode+" AppCode:"+appCode);
    	 
           String result = "";
           BufferedReader reader = null;
		try {
    	   // Blocking GET carrying the app code, country and phone id.
    	   String wallUrl = balancerUrl + "?appcode="+appCode+"&ccode="+countryCode+"&uid="+phoneId;
    	   log("getNetworks()  url:"+wallUrl);
		   
		    Request request = new Request.Builder()
			.url(wallUrl)
			.build();

		       InputStream responseStream = httpClient.newCall(request)
				.execute().body().byteStream();

		       reader = new BufferedReader(new InputStreamReader(responseStream));

               String line = "";

               while ((line = reader.readLine()) != null) {
            	   log("INPUTLINE: "+line);
                       // Lines are joined without separators, so line breaks in the reply
                       // disappear before the '#' split.
                       result = result + line;
               }
               // Set only after the whole body has been read, even an empty one, which ends the
               // polling loop started in init.
               networksLoaded = true;
               log("NOW LOADED ");
			
		} catch (Exception e) {
			e.printStackTrace();
			// Any exception, including a null httpClient, yields "no", which the caller ignores.
			return "no";
		} finally {
		    try { reader.close(); } catch (Exception e2) {}
		}
        return result;
    }
	
	public static void addBannerNetwork (AdNetwork network){
		   log("addBannerNetwork() "+network);
		   boolean isAllowed = false;
		   // Tags outside AdNetwork.supportedNetworks are logged and dropped, so only known tags
		   // enter the rotation list.
		   isAllowed = AdNetwork.isSupported(network.getTag());
		   if (isAllowed)
		   {
			   bannerNetworks.add(network);
			}else{
				log("addBannerNetwork() Network not allowed: "+network.getTag());
			}
	   }
	   
	   public static void addInterstitialNetwork (AdNetwork network){
		   log("addInterstitialNetwork() "+network);
		   boolean isAllowed = false;
		   isAllowed = AdNetwork.isSupported(network.getTag());
		   if (isAllowed)
		   {
			   interstitialNetworks.add(network);
				}else{
					log("addInterstitialNetwork() Network not allowed: "+network.getTag());
				}
	   }
	
	
	   /**
	    * Backups are stored without the supported-tag check that the list adders apply.
	    */
	   public static void setBackupBannerNetwork (AdNetwork network){
		   log("setBackupBannerNetwork() "+network);
		   backupBannerNetwork = network;
	   }
	   
	   public static void setBackupInterstitialNetwork (AdNetwork network){
		   log("setBackupInterstitialNetwork() "+network);
		   backupInterstitialNetwork = network;
	   }
	
}
