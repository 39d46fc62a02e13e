/*
 * Holds the radio app's process-wide state in static fields and the helpers that load, save,
 * search and change it. The countries, categories, favorites, recents and presets lists start
 * empty or null and are filled by loadAllData from a SQLite database opened through
 * DatabaseHelper. Favorites, recents, presets and the last station are kept as comma-separated id
 * text files under dataDir on external storage, and they are rewritten right after each change.
 * Settings and stats are serialized objects in app-private storage. installDatabase unpacks a
 * bundled zip into the app's databases directory when the file is not there yet. The remaining
 * helpers show toasts and dialogs on the UI thread, share text and copy text to the clipboard.
 */
package com.calteto.laradiola;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.calteto.laradiola.free.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;
import java.util.Random;
import java.util.StringTokenizer;

import junit.framework.Assert;

import net.lingala.zip4j.ZipFile;

public class RadioUtils {

	// variables and constants
	static String countryCode = Locale.getDefault().getCountry();
	static String defaultCountry = "GB";
	/**
	 * Holds the plain-text id files last.dat, presets.dat, favorites.dat and recents.dat. tempDir
	 * only holds the zip copy while installDatabase runs.
	 */
	static String dataDir = Environment.getExternalStorageDirectory() + "/laradiola/data";
	static String tempDir = Environment.getExternalStorageDirectory() + "/laradiola/temp";
	static String aphUrl = "http://www.radiostation.example/logic/aph";
	static String lraUrl = "http://www.radiostation.example/logic/lra";
	static String appCallUrl = "http://www.appvendor.example/appscripts/appcall.php?appname=laradiola&cc=" + countryCode;
	static String stvDbUrl = "http://www.appvendor.example/stvdb";
	/**
	 * Name of the temporary copy of the raw database archive inside tempDir.
	 */
	static String zipFileName = "fmradio2.zip";
	static String pingUrl = "http://www.appvendor.example/appscripts/pingss.php";
	static String shareBaseUrl = "http://www.appvendor.example/appscripts/message.php";
	/**
	 * Shared by the toast and the dialogs. showToast loads it only when it is still null, but both
	 * dialogs reload it every time they open.
	 */
	static Typeface typeface;
	/**
	 * These lists stay null until loadAllData, loadFavorites or loadRecents fills them, and the
	 * find and search methods dereference them without a check.
	 */
	static ArrayList<Country> countries = null;
	static ArrayList<CustomCategory> categories = null;
	static ArrayList<Channel> recents = null;
	static ArrayList<Channel> favorites = null;
	/**
	 * Six preset slots holding channel ids, with -1 marking an empty slot.
	 */
	static int presets[] = new int[6];
	static Settings settings = new Settings();
	static int counter = 0;
	static Stats stats = new Stats();
	/**
	 * Maps a dp value to its pixel count and is filled lazily by dpToPx.
	 */
	static HashMap<Integer,Integer> dpCache;
	
	// theme backgrounds
	static int themeBackgrounds[] = new int[]{
	    R.drawable.backgroundgradientblue,
		R.drawable.backgroundgradientemerald,
		R.drawable.backgroundgradientgold,
		R.drawable.backgroundgradientgray,
		R.drawable.backgroundgradientgreen,
		R.drawable.backgroundgradientmagenta,
		R.drawable.backgroundgradientorange,
		R.drawable.backgroundgradientpink,
		R.drawable.backgroundgradientpurple,
		R.drawable.backgroundgradientred,
		R.drawable.backgroundgradientturquoise,
		R.drawable.backgroundgradientyellow,
	};

	// init status
	static{
		// Runs once on class load. The mkdirs results are ignored, so a failure only shows up
		// later when writes fail.
		File rec = new File(dataDir);
		rec.mkdirs();
		rec = new File(tempDir);
		rec.mkdirs();
		dpCache = new HashMap<Integer,Integer>();
	}
	
	// misc functions
	public static int randomInt(int n) { return new Random().nextInt(n);}
	public static void ignore(String o) {return;}
	public static int dpToPx(int dp, Context c) {
		int px;
		// Keyed by the dp value only.
		Integer cachedpx = dpCache.get(dp);
		if( cachedpx != null) {
			px = cachedpx.intValue();
		} else {
			DisplayMetrics displayMetrics = c.getResources().getDisplayMetrics();
			// Scales by the display's logical density, as the platform's dp units do, so at density 2
			// a value of 10 dp gives 20 px. The result is cached by dp alone, so the first Context's
			// metrics decide every later lookup in the process.
			px = Math.round(dp * displayMetrics.density);
			dpCache.put(dp, px);
		}
		return px;
	}
	public static int getDrawableId( Context context, String name )
    {
        // JUnit's Assert throws an AssertionFailedError on null before any lookup. getIdentifier
        // returns 0 when no drawable has that name in this package.
        Assert.assertNotNull( context );
        Assert.assertNotNull( name );
        return context.getResources().getIdentifier( name, "drawable", context.getPackageName() );
    }

	/**
	 * Sends the handler a message whose Bundle holds the given key/value pairs, as the screens'
	 * handlers read them.
	 */
	public static void notifyHandler(Handler handler, String... keysAndValues) {
		Bundle data = new Bundle();
		// Reads arguments in key/value pairs, and an odd trailing key is dropped. For example
		// ("a","1","b") stores only a=1.
		for (int i = 0; i + 1 < keysAndValues.length; i += 2)
			data.putString(keysAndValues[i], keysAndValues[i + 1]);
		// obtainMessage takes a Message from the handler's pool instead of building a new one.
		Message msg = handler.obtainMessage();
		msg.setData(data);
		handler.sendMessage(msg);
	}

	public static String getMarketUrl(Context c) {
		// The market: scheme opens the store listing for this app's own package name.
		return "market://details?id=" + c.getPackageName();
	}

    public static String reencodeUtf8(String text) {
    	try {
    		// Encodes with the platform default charset, then decodes the bytes as UTF-8. On any
    		// exception the input text is returned unchanged.
    		byte[] bytes = text.getBytes();
    		text = new String(bytes, "UTF-8");    		
    	} catch( Exception e) {    		
    	}
		return text;
    }

	public static String readFile(String filename, Activity a) {
		File rec = new File(filename);
		// A missing file returns "" without a toast. Every loader treats "" as "no saved data".
		if(!rec.exists()) return "";
		RandomAccessFile f = null;
		String result = "";
		try {
			f = new RandomAccessFile(rec, "r");
		    // Reads the whole file in one go, using its length cast to int.
		    byte[] bytes = new byte[(int)f.length()];
	        f.readFully(bytes);
	        result = new String(bytes);
		} catch (Exception e) {			
			// On a read error the user sees a toast and the result stays "".
			showToast(a, a.getResources().getString(R.string.errorreading), Toast.LENGTH_SHORT);
			Log.d("Export Resource", "We got an Exception ");
		} finally {
			// Close errors are swallowed, including the case where the file never opened and f is
			// still null.
			try{f.close();}catch(Exception ee){}
		}
		if(result==null) result="";
		return result;
	}

	public static void saveLast(int id, Activity a) {
		// The last station is stored as decimal text, which loadLastStation parses back.
		writeFile(""+id, dataDir, "last.dat", a);
	}
	
	public static void writeFile(String data, String dir, String filename, Activity a) {
		RandomAccessFile f = null;
		// Only the storage root's writability is checked, not the target directory's.
		if(!Environment.getExternalStorageDirectory().canWrite()) {
			showToast(a, a.getResources().getString(R.string.cannotwritesd), Toast.LENGTH_SHORT);
			return;
		}
		try {
			File rec = new File(dir);
			if(!rec.exists()) rec.mkdirs();
			rec = new File(rec, filename);
			// The old file is deleted first, and setLength then trims the file to the data length
			// so no stale tail remains.
			try {if(rec.exists()) rec.delete();}catch(Exception ee){} 
			f = new RandomAccessFile(rec, "rw");				
			// writeBytes keeps only the low eight bits of each char, so one byte is written per
			// char. This is why data.length() equals the byte count for the ASCII digits and
			// commas stored here.
			f.writeBytes(data);
			f.setLength(data.length());
		} catch (Exception e) {
			showToast(a, a.getResources().getString(R.string.errorwriting), Toast.LENGTH_SHORT);
			Log.d("Export Resource", "We got an Exception ");
		} finally {
			try{f.close();}catch(Exception ee){}
		}
	}

	public static void loadPresets(Activity a) {
		  // Every slot is reset to -1 first, so a missing or short file leaves the remaining slots
		  // empty.
		  presets = new int[6];
		  for(int i=0; i<presets.length; i++) presets[i] = -1;
		  // This local String shadows the presets field, which is why the slots below are reached
		  // as RadioUtils.presets.
		  String presets = readFile(dataDir+"/"+"presets.dat", a);
		  if(!presets.equals("")) {
			  StringTokenizer prs = new StringTokenizer(presets, ",");
			  int maxch = 6;
			  int cont = 0;
			  // Stops after six tokens. A token that cannot be parsed still moves cont forward, so
			  // positions stay aligned. For example "12,x,-1,40" gives [12,-1,-1,40,-1,-1].
			  while(prs.hasMoreTokens() && cont<maxch) {
				  String thech = prs.nextToken();
				  try {
					  int channelid = Integer.parseInt(thech);
					  if(channelid!=-1) {
						  RadioUtils.presets[cont] = channelid;
					  } else {
						  RadioUtils.presets[cont] = -1;
					  }
					  cont++;
				  } catch(Exception e) {
					  cont++;
				  }
			  }
		  }
	}

	@SuppressLint("NewApi")
	public static void copyToClipboard(Activity a, String text) {
		// Before Honeycomb this uses the older text ClipboardManager. Newer versions put a
		// plain-text ClipData labelled "laradiola" on the clipboard.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
		    android.text.ClipboardManager clipboard = (android.text.ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE); 
		    clipboard.setText(text);
		} else {
		    android.content.ClipboardManager clipboard = (android.content.ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE); 
		    android.content.ClipData clip = android.content.ClipData.newPlainText("laradiola", text);
		    clipboard.setPrimaryClip(clip);
		} 	
	}

	public static void showToast(final Activity context, final String message, final int duration) {
		if(typeface==null) typeface = Typeface.createFromAsset(context.getAssets(), "fonts/cd.ttf");
		// The view work is posted to the UI thread, so the file helpers can call this from their
		// error paths on any thread.
		context.runOnUiThread(new Runnable() {
		    @Override
		    public void run() {
		    		LayoutInflater inflater = context.getLayoutInflater();
		    		// Inflates the custom toast layout and sets it as the view of a new Toast
		    		// bound to the application context.
		    		View layout = inflater.inflate(R.layout.toast, (ViewGroup) context.findViewById(R.id.toast_layout_root));
		    		TextView text = (TextView) layout.findViewById(R.id.toastmex);
		    		text.setTypeface(typeface);
		    		text.setText(message);		    		
		    		Toast toast = new Toast(context.getApplicationContext());
		    		toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
		    		toast.setDuration(duration);
		    		toast.setView(layout);
		        	toast.show();		        		
		    }
		  });
	}
	
	public static void shareText(Activity a, String subject, String body) {
		Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		// The chooser's activity is cleared from the task when the task is reset.
		shareIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
		shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
		shareIntent.putExtra(Intent.EXTRA_TEXT, body);
		a.startActivity(Intent.createChooser(shareIntent, a.getString(R.string.menushare)));
	}

	public static void saveRecentIds(ArrayList<Channel> recents, Activity a) {
		  // Joins the ids with commas and no trailing comma. Ids 5 and 9 give "5,9", and an empty
		  // list writes an empty file, which readFile then returns as "".
		  String recidlist="";
		  for(int i=0; i<recents.size(); i++) {
			  recidlist+=recents.get(i).getId();
			  if(i<recents.size()-1) recidlist+=",";
		  }
	      writeFile(recidlist, dataDir, "recents.dat", a);
	}

	public static boolean isOnline() {
		// Counts the device as online when a blocking DNS lookup of the host name succeeds. Any
		// exception gives false.
		boolean conn = true;
		try {
			String ip = InetAddress.getByName("google.com").toString();
			if(ip.equals("")) conn = false;
		} catch (Exception e){
			conn = false;
		}
		return conn;
	}
	  
  	public static boolean addFavorite(Channel channel, Activity activ) {
  		// Appends without checking for an existing entry that has the same id.
  		favorites.add(channel);
  		sortFavorites();
  		saveFavorites(favorites, activ);
  		showToast(activ, activ.getString(R.string.addedtofavorites), Toast.LENGTH_SHORT);
  		// Always returns true.
  		return true;
  	}
  	  
  	public static CustomCategory findCategory(int catid) {
  		 CustomCategory theCat = null;
  		 // Linear scan that returns the first category with this id, or null. The categories list
  		 // must already be loaded.
  		 for(int i=0; i<categories.size(); i++) {
  			 CustomCategory st = categories.get(i);
  			 if(st.getId()==catid) {
  				 theCat = st; 
  				 break;
  			 }
  		 }
  		 return theCat;
  	}

  	public static void sortFavorites() {
  		// Sorts by String.compareTo on the names, which is case-sensitive. For example "Zeta"
  		// sorts before "alpha" because uppercase letters have lower codes.
  		Collections.sort(RadioUtils.favorites, new Comparator() {
  	        public int compareByName(Channel so1, Channel so2) {
  	            return so1.getName().compareTo(so2.getName());
  	        }
  			@Override
  			public int compare(Object arg0, Object arg1) {
  				return compareByName((Channel)arg0, (Channel)arg1);
  			}
  	    });
  	}

  	public static void savePresets(Activity a) {
  		  String presets="";
  		  // Always writes six entries, with -1 for empty slots, in the format loadPresets expects,
  		  // for example "12,-1,-1,40,-1,-1".
  		  for(int i=0; i<RadioUtils.presets.length; i++) {
  			  String number = RadioUtils.presets[i]+"";
  			  presets+=number;
  			  if(i<RadioUtils.presets.length-1) presets+=",";
  		  }
  	      RadioUtils.writeFile(presets, RadioUtils.dataDir, "presets.dat", a);
  	}
  	  
  	public static void removeFavorite(Channel channel, Activity activ) {
  		 // The list is re-sorted and saved right after each removal so the file matches memory.
  		 // Removed by id, since the chooser hands in another copy of the same station.
  		 for (int i = favorites.size() - 1; i >= 0; i--)
  			 if (favorites.get(i).getId() == channel.getId()) favorites.remove(i);
  		 sortFavorites();
  		 saveFavorites(favorites, activ);
  		 showToast(activ, activ.getString(R.string.removedfromfavorites), Toast.LENGTH_SHORT);
  	}

	public static void saveFavorites(ArrayList<Channel> favs, Activity a) {
		 String favsList="";
		 // Uses the same comma-separated id format as recents.dat, which loadFavorites passes to
		 // getChannelsByIds.
		 for(int i=0; i<favs.size(); i++) {
			  Channel channel = favs.get(i);
			  favsList+=channel.getId();			  
			  if(i<favs.size()-1) favsList+=",";
		 }
		 RadioUtils.writeFile(favsList, RadioUtils.dataDir, "favorites.dat", a);		
	}

  	public static boolean isProVersion(Context c) {
  		// The pro build is recognized only by one of these two package names.
  		String name = c.getPackageName();
  		if(name.equals("com.calteto.laradiola.pro") || name.equals("com.calteto.laradiola.professional")) return true;
  		return false;
  	}
  	
  	public static int loadLastStation(Activity a) {
  		int laststid = -1;
		// A missing, empty or non-numeric file all yield -1.
		String last = readFile(dataDir+"/"+"last.dat", a);
		if(!last.equals("")) {
			try {
				laststid = Integer.parseInt(last);
			} catch (Exception e) {}
		}
		return laststid;
  	}

  	public static Country findCountry(int countryId) {
  		 // Returns null when no country has this id. The countries list must already be loaded.
  		 Country theCountry = null;
  		 for(int i=0; i<countries.size(); i++) {
  			 Country st = countries.get(i);
  			 if(st.getId()==countryId) {
  				 theCountry = st; 
  				 break;
  			 }
  		 }
  		 return theCountry;
  	}

  	public static ArrayList<Country> searchCountries(String key) {
       // Case-insensitive substring match on either the name or the acronym, using the default
       // locale for lowercasing. For example the key "uk" matches any acronym containing "UK".
       if(key!=null) {
  		 ArrayList<Country> matches = new ArrayList<Country>();
         for (int i=0; i<countries.size(); i++) {
            Country country = countries.get(i);
            if(country.getName().toLowerCase().indexOf(key.toLowerCase())!=-1 || country.getAcronym().toLowerCase().indexOf(key.toLowerCase())!=-1) matches.add(country);
         }
         return matches;
       } else {
         // A null key returns the shared list itself rather than a copy, so changes to the result
         // change the countries.
         return countries;
       }
  	}
  	
  	public static void showGetProDialog(final Context c) {
		// A translucent dialog with no title, built from the shared confirm layout, and used here
		// to offer the professional package.
		final Dialog dialog = new Dialog(c, android.R.style.Theme_Translucent_NoTitleBar);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialogconfirm);
		TextView msg = (TextView)dialog.findViewById(R.id.confirmmessage);
		typeface = Typeface.createFromAsset(c.getAssets(), "fonts/cd.ttf");
		TextView title = (TextView)dialog.findViewById(R.id.title);
		title.setTypeface(typeface);
		msg.setTypeface(typeface);
		msg.setText(c.getString(R.string.getpro));
		ImageView yes = (ImageView)dialog.findViewById(R.id.confirmyes);
		ImageView no = (ImageView)dialog.findViewById(R.id.confirmno);
		yes.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				Intent i = new Intent(Intent.ACTION_VIEW);
				// Opens the store page of the professional package, not this app's own package.
				i.setData(Uri.parse("market://details?id=com.calteto.laradiola.professional"));
				c.startActivity(i);
			}
		});
		no.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		// Not cancelable, so only the two image buttons close it.
		dialog.setCancelable(false);
		dialog.show();
  	}

  	public static void addToRecents(Channel channel, Activity activ) {
		// Walks backward so that removing an entry does not skip the next one. Every earlier copy
		// of this station id is dropped, so it appears only once, at the front.
		for(int i=recents.size()-1; i>=0; i--) {
			Channel recent = recents.get(i);
			if(recent.getId()==channel.getId()) recents.remove(recent);
		}				
		// Caps the list at 100 by dropping the oldest entry, which is the last one. With 100
		// entries that do not include this station, the last is removed and the size stays 100
		// after the insert.
		if(recents.size()==100) recents.remove(recents.size()-1);
		recents.add(0, channel);
		// Persisted right away, so recents.dat always mirrors the list.
		saveRecentIds(recents, activ);
  	}
  	  
  	public static Channel readStationFromDb(Activity a) {
    	Channel channel = null;
    	DatabaseHelper dbHelper = new DatabaseHelper(a);
        // The database is always closed in finally. A failed query returns null.
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        try {
			channel = DatabaseQueries.getRandomChannel(db);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			db.close();
		}
		return channel;
  	}

  	public static ArrayList<CustomCategory> searchCategories(String key) {
  		// A null key returns the shared categories list itself, not a copy.
  		if(key!=null) {
  			ArrayList<CustomCategory> cats = new ArrayList<CustomCategory>();
  			for (int i = 0; i < categories.size(); i++) {
  				CustomCategory st = categories.get(i);
  				if(st.getName().toLowerCase().indexOf(key.toLowerCase())!=-1) {
  					cats.add(st);
  				}
  			}
  			return cats;
  		} else {
  			return categories;
  		}
  	}

  	public static boolean isFavorite(int id) {
   	  // Linear scan comparing ids only, so another copy of the same station still counts.
   	  boolean found = false;
   	  for(int i=0; i<favorites.size(); i++) {
   		   Channel sc = favorites.get(i);
   		   if(sc.getId()==id) {
   			  found = true;
   			  break;
   		   }
   	  }
   	  return found;
  	}

  	public static ArrayList<Channel> searchRecents(String key) {
  		// The key must not be null. An empty key returns the shared recents list itself.
  		if(!key.equals("")) {
  			ArrayList<Channel> matches = new ArrayList<Channel>();
  			key = key.toLowerCase();
  			for (int i=0; i<recents.size(); i++) {
  				Channel channel = recents.get(i);
  				if(channel.getName().toLowerCase().indexOf(key)!=-1) {
  					matches.add(channel);
  				}
  			}
  			return matches;
  		} else {
  			return recents;
  		}
  	}

  	public static void loadRecents(Activity a) {
  		// Starts as an empty list, so a missing file or a failed query leaves it empty rather than
  		// null.
  		recents = new ArrayList<Channel>();
  		// The file's comma-separated id text is passed to getChannelsByIds unchanged.
  		String myRec = readFile(RadioUtils.dataDir+"/"+"recents.dat", a);
  		if(!myRec.equals("")) {
  			DatabaseHelper dbHelper = new DatabaseHelper(a);
  	        SQLiteDatabase db = dbHelper.getWritableDatabase();
  	        try {
  				recents = DatabaseQueries.getChannelsByIds(db, myRec);
  			} catch (Exception e) {
  				RadioUtils.showToast(a, a.getResources().getString(R.string.dbsevere), Toast.LENGTH_SHORT);  				
  				e.printStackTrace();
  			} finally {
  				db.close();
  			}
  		}	
  	}

  	public static ArrayList<Channel> searchFavorites(String key) {
  		if(!key.equals("")) {
  			ArrayList<Channel> matches = new ArrayList<Channel>();
  			key = key.toLowerCase();
  			for (int i=0; i<favorites.size(); i++) {
  				Channel channel = favorites.get(i);
  				if(channel.getName().toLowerCase().indexOf(key)!=-1) {
  					matches.add(channel);
  				}
  			}
  			return matches;
  		} else {
  			return favorites;
  		}
  	}

  	public static void loadFavorites(Activity a) {
  		// Same pattern as loadRecents: an empty list is kept if the file is missing or the query
  		// throws.
  		favorites = new ArrayList<Channel>();
  		String myFavs = readFile(RadioUtils.dataDir+"/"+"favorites.dat", a);
  		if(!myFavs.equals("")) {
  			DatabaseHelper dbHelper = new DatabaseHelper(a);
  	        SQLiteDatabase db = dbHelper.getWritableDatabase();
  	        try {
  				favorites = DatabaseQueries.getChannelsByIds(db, myFavs);
  			} catch (Exception e) {
  				RadioUtils.showToast(a, a.getResources().getString(R.string.dbsevere), Toast.LENGTH_SHORT);
  				e.printStackTrace();
  			} finally {
  				db.close();
  			} 
  		}
  	}

  	public static void loadSettings(Activity a) {
  		ObjectInputStream f = null;
  		FileInputStream fis = null;
  		try {
  			// On the first run the current default settings are written, so the read below finds a
  			// file.
  			if(!a.getApplicationContext().getFileStreamPath("settings.dat").exists()) {
  				saveSettings(a);
  			}
  			fis = a.getApplicationContext().openFileInput("settings.dat");
  			f = new ObjectInputStream(fis);
  			// Replaces the shared settings. On failure a toast is shown and the previous object
  			// stays in place.
  			settings = (Settings)f.readObject();
  		} catch(Exception e) {
  			showToast(a, a.getResources().getString(R.string.errorreadingsettings), Toast.LENGTH_SHORT);
  		} finally {
  			try {f.close();} catch (Exception e) {}
  			try {fis.close();} catch (Exception e) {}
  		}  	
  	}

  	public static void saveSettings(Activity a) {
  		ObjectOutputStream f = null;
  		try {
  			// Written to app-private internal storage, replacing any earlier file.
  			FileOutputStream fos = a.getApplicationContext().openFileOutput("settings.dat", Context.MODE_PRIVATE);
  			f = new ObjectOutputStream(fos);
  			f.writeObject(settings);
  		} catch (Exception e) {
  			showToast(a, a.getResources().getString(R.string.errorwritingsettings), Toast.LENGTH_SHORT);
  		} finally {
  			// Closing the ObjectOutputStream also closes the FileOutputStream beneath it.
  			try {f.close();} catch (Exception e) {}
  		}  	
  	}

  	public static void loadStats(Activity a) {
  		ObjectInputStream f = null;
  		FileInputStream fis = null;
  		try {
  			if(!a.getApplicationContext().getFileStreamPath("stats.dat").exists()) {
  				saveStats(a);
  			}
  			fis = a.getApplicationContext().openFileInput("stats.dat");
  			f = new ObjectInputStream(fis);
  			stats = (Stats)f.readObject();
  		} catch(Exception e) {
  			// A failed stats read falls back to a fresh Stats silently, while a failed settings
  			// read shows a toast.
  			stats = new Stats();
  		} finally {
  			try {f.close();} catch (Exception e) {}
  			try {fis.close();} catch (Exception e) {}
  		}  
  	}

  	public static void saveStats(Activity a) {
  		ObjectOutputStream f = null;
  		try {
  			FileOutputStream fos = a.getApplicationContext().openFileOutput("stats.dat", Context.MODE_PRIVATE);
  			f = new ObjectOutputStream(fos);
  			f.writeObject(stats);
  		} catch(Exception e) {
  			// Write failures are only logged.
  			e.printStackTrace();
  		} finally {
  			try {f.close();} catch (Exception e) {}
  		}  	
  	}
  	  
  	public static void installDatabase(Activity a) {
  	  try {
  	    String PACKAGE_NAME = a.getApplicationContext().getPackageName();
  	    // Builds the app's databases directory path from the system data directory and the package
  	    // name.
  	    String DB_PATH = Environment.getDataDirectory() + "/data/"+PACKAGE_NAME+"/databases/";
  	    File db = new File(DB_PATH);
  	    File myfile = new File(db, "spinkeyfmradio.dat");
  	    // An existing database file means installation already happened, so it is left untouched.
  	    if(myfile.exists()) return;
  	    // copyRawResource reports its own failures by toast and returns normally. The existence
  	    // check below turns that into an exception.
  	    copyRawResource(R.raw.spinkeyfmradio2, tempDir, RadioUtils.zipFileName, a);
  	    File zipFile = new File(RadioUtils.tempDir, RadioUtils.zipFileName);
  	    if(!zipFile.exists()) throw new Exception(a.getResources().getString(R.string.errorreading));
  	    try {
  	        ZipFile arch = new ZipFile(RadioUtils.tempDir+"/"+RadioUtils.zipFileName);
  	        arch.extractFile("spinkeyfmradio.dat", DB_PATH);
  	        // The temporary zip is deleted only after a successful extraction.
  	        zipFile.delete();
	  	} catch(Exception ex){
	  		throw ex;
	  	}
  	  } catch (Throwable th) {
  	    // Rethrows checked exceptions as they are, without declaring them. The throw keyword only
  	    // satisfies the compiler, because sneakyThrow never returns.
  	    throw sneakyThrow(th);
  	  }
  	}

  	public static void loadAllData(Activity a) {
  		// One connection serves countries and categories. loadFavorites and loadRecents open their
  		// own connections inside this try.
  		DatabaseHelper dbHelper = new DatabaseHelper(a);
	    SQLiteDatabase db = dbHelper.getWritableDatabase();
	    try {
	    	countries = DatabaseQueries.getAllCountries(db);
	    	categories = DatabaseQueries.getCustomCategories(db, "");
	    	loadFavorites(a);
	    	loadRecents(a);
	    	loadPresets(a);
	    } catch(Exception x) {
	    	x.printStackTrace();
	    	// Callers must handle null countries and categories after a failed load.
	    	countries = null; categories = null;
	    } finally {
	    	db.close();
	    }   	
  	}

  	public static void copyRawResource(int rawId, String destinationDir, String filename, Activity a) {
	  	// The same writability check as in writeFile, with a toast and an early return.
	  	if(!Environment.getExternalStorageDirectory().canWrite()) {
	  		showToast(a, a.getResources().getString(R.string.cannotwritesd), Toast.LENGTH_SHORT);
	  		return;
	  	}
  		InputStream in = a.getResources().openRawResource(rawId);	  
  		FileOutputStream out = null;
	  	try{
	  		File d = new File(destinationDir);
	  		d.mkdirs();
	  		File resfile = new File(d, filename);
	  		out = new FileOutputStream(resfile);
	        byte[] buf = new byte[1024];
	        int len;
	        // Copies in 1024-byte chunks until read returns -1 at the end of the stream.
	        while ((len = in.read(buf)) > 0){
	        	out.write(buf, 0, len);
	        }
	  	} catch (Exception e) {
	  		showToast(a, a.getResources().getString(R.string.errorwriting), Toast.LENGTH_SHORT);
			Log.d("Export Resource", "We got an Exception ");
		} finally {
			// Each close step is guarded on its own, so a null out after a failed open does not
			// stop in from being closed.
			try{out.flush();}catch(Exception ee){}
			try{out.close();}catch(Exception ee){}
			try{in.close();}catch(Exception ee){}					
		}	
	}

  	public static void promptRating(Activity a) {
  		// Shows the rating dialog without finishing the activity afterwards.
  		showRatingDialog(a, false);	
  	}

  	public static void showRatingDialog(final Activity a, final boolean quit) {
		final Dialog dialog = new Dialog(a, android.R.style.Theme_Translucent_NoTitleBar);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialogconfirm);
		TextView msg = (TextView)dialog.findViewById(R.id.confirmmessage);
		typeface = Typeface.createFromAsset(a.getAssets(), "fonts/cd.ttf");
		TextView title = (TextView)dialog.findViewById(R.id.title);
		title.setTypeface(typeface);
		msg.setTypeface(typeface);
		msg.setText(a.getString(R.string.ratingrequest));
		ImageView yes = (ImageView)dialog.findViewById(R.id.confirmyes);
		ImageView no = (ImageView)dialog.findViewById(R.id.confirmno);
		yes.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// With quit set, the activity is finished around opening this app's store page.
				if(quit) a.finish();
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(getMarketUrl(a)));
				a.startActivity(intent);
				dialog.dismiss();
				if(quit) a.finish();
			}
		});
		no.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				// Declining also finishes the activity when quit is set.
				if(quit) a.finish();
			}
		});
		dialog.setCancelable(false);
		// Neither the back key nor a touch outside the dialog closes it.
		dialog.setCanceledOnTouchOutside(false);		
		dialog.show();
  	}    
  	  
  	public static void applyBackground(final android.view.ViewGroup element, final Activity  activity, final int bgdId) {
  		// A null element is ignored. The drawable is applied on the UI thread, and any exception
  		// from the lookup or the setter is swallowed.
  		if(element!=null) {
  			activity.runOnUiThread(new Runnable() {
	    		@Override
	    		public void run() {
	    			try {
	    				element.setBackgroundDrawable(activity.getResources().getDrawable(bgdId));
	    			} catch (Exception e) {};
	    		}
	    	});
  		}
  	}

  	// rethrows any throwable without declaring it
  	@SuppressWarnings("unchecked")
  	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable th) throws T {
  		// The cast to T is erased at runtime, so the original Throwable is thrown unchanged
  		// whatever its type.
  		throw (T) th;
  	}
}
