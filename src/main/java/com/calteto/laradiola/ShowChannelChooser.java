/*
 * Presents a browsable list of radio channels, driven by a slash-separated path string: the
 * channels label alone is the root, then a section label, then optionally a COUNTRY or CATEGORY
 * token ending in ':<id>'. showPath is the one renderer. It parses the last path segment, fills
 * mainList with a matching adapter, toggles the search bar, back button and radio icon, and
 * records the path in currentPath. Filter edits, the find button, back navigation and favorite
 * toggles all re-enter showPath with currentPath, so the filter text is read again at each render.
 * Choosing a channel, closing, or backing out of the root finishes with the path in an actualPath
 * extra, the same extra onCreate reads to start at a given path.
 */
package com.calteto.laradiola;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.calteto.laradiola.free.R;
import com.ralrodex.admanager.InterstitialListener;

import java.util.ArrayList;

/**
 * Acts as the ChannelListener for the adapters it builds and as the TextWatcher for filterEdit;
 * InterstitialListener supplies the ad calls used in setupAds and the onInterstitialClosed
 * callback.
 */
public class ShowChannelChooser extends InterstitialListener implements TextWatcher, ChannelListener {

    LinearLayout backgroundLayout;
    LinearLayout searchBar;

    ImageView findButton = null;
    /**
     * These views are static, so each onCreate reassigns them and they refer to the views of the
     * most recently created instance.
     */
    static EditText filterEdit = null;
    ImageView backButton;
    ImageView closeButton;
    static TextView pathView;
    static ListView mainList = null;
    static CustomCategory categoryAdapterSource = null;
    static Country countrySource = null;
    ImageView radioIcon;
    static Typeface typeface;

    Channel selectedChannel = null;

    /**
     * Filled from string resources in onCreate and compared with path segments in showPath; until
     * onCreate first runs they keep their initial values.
     */
    public static String channelsLabel = "";
    public static String favoritesLabel = "";
    public static String recentsLabel = "";
    public static String countriesLabel = "";
    public static String categoriesLabel = "";

    /**
     * Mark the path token for a single country or category; the number after the token's last ':'
     * is the id looked up.
     */
    public static String countryPrefix = "";
    public static String categoryPrefix = "";

    /**
     * Evaluated at construction, before onCreate, so it takes whatever channelsLabel held at that
     * moment; onCreate may replace it from saved state or the intent.
     */
    String currentPath = channelsLabel;

    @Override
    public void showPath(final Context context, final String path) {

        // Clearing the filter goes through the watcher registered in onCreate, whose
        // afterTextChanged redraws currentPath, which still holds the old path at this point,
        // before this call goes on to draw the new one.
        if (!path.equals(currentPath)) {
            ShowChannelChooser.filterEdit.setText("");
        }
        // Assigned before the branches, so the early returns below leave currentPath at the
        // requested path even though the list and path text keep their previous content.
        currentPath = path;

        String[] lastItemArray;
        String lastItem;
        // Only the last segment picks the view, e.g. '<channels>/<countries>/COUNTRY:12' gives
        // 'COUNTRY:12'; a path with no '/' is treated as the root whatever its text.
        if (path.indexOf("/") != -1)
        {
            lastItemArray = path.split("/");
            lastItem = lastItemArray[lastItemArray.length - 1];
        }
        else
            lastItem = channelsLabel;

        if (lastItem.equals(channelsLabel)) { // => root: the top-level sections
            // pathView is updated through runOnUiThread, while the list and visibility changes are
            // made directly on the calling thread.
            ShowChannelChooser.this.runOnUiThread(new Runnable() {public void run() {
                ShowChannelChooser.pathView.setText(path);
            }});

            searchBar.setVisibility(View.GONE);
            backButton.setVisibility(View.INVISIBLE);
            radioIcon.setVisibility(View.VISIBLE);
            ArrayList<String> values = new ArrayList<String>();
            values.add(getString(R.string.recents));
            values.add(getString(R.string.favorites));
            values.add(getString(R.string.countries));
            values.add(getString(R.string.categories));

            // The root adapter receives the context cast to ChannelListener, so the context passed
            // to showPath must implement it; the other branches pass this.
            StringAdapter adapter = new StringAdapter(context, R.layout.itemchannelslist, values, ShowChannelChooser.typeface, (ChannelListener) context);
            mainList.setAdapter(adapter);
        }
        else if (lastItem.equals(categoriesLabel)) { // => list of categories
            ShowChannelChooser.this.runOnUiThread(new Runnable() {public void run() {
                ShowChannelChooser.pathView.setText(path);
            }});

            searchBar.setVisibility(View.VISIBLE);
            backButton.setVisibility(View.VISIBLE);
            radioIcon.setVisibility(View.INVISIBLE);
            // Each section passes the current filter text to its RadioUtils search, so only
            // matching entries are listed.
            ArrayList<CustomCategory> categories = RadioUtils.searchCategories(filterEdit.getText().toString());
            CategoryAdapter adapter = new CategoryAdapter(context, R.layout.itemchannelslist, categories, this, typeface);
            mainList.setAdapter(adapter);
        }
        else if (lastItem.equals(countriesLabel)) { // => list of countries
            ShowChannelChooser.this.runOnUiThread(new Runnable() {public void run() {
                ShowChannelChooser.pathView.setText(path);
            }});

            searchBar.setVisibility(View.VISIBLE);
            backButton.setVisibility(View.VISIBLE);
            radioIcon.setVisibility(View.INVISIBLE);
            ArrayList<Country> countries = RadioUtils.searchCountries(filterEdit.getText().toString());
            ChannelAdapter adapter = new ChannelAdapter(context, R.layout.itemchannelslist, countries, this, typeface);
            mainList.setAdapter(adapter);
        }
        else if (lastItem.equals(recentsLabel)) { // => recently played channels
            ShowChannelChooser.this.runOnUiThread(new Runnable() {public void run() {
                ShowChannelChooser.pathView.setText(path);
            }});

            searchBar.setVisibility(View.VISIBLE);
            backButton.setVisibility(View.VISIBLE);
            radioIcon.setVisibility(View.INVISIBLE);
            ArrayList<Channel> recents = RadioUtils.searchRecents(filterEdit.getText().toString());
            StationAdapter adapter = new StationAdapter(context, R.layout.itemchannelslist, recents, this, typeface);
            mainList.setAdapter(adapter);
        }
        else if (lastItem.equals(favoritesLabel)) { // => favorite channels
            ShowChannelChooser.this.runOnUiThread(new Runnable() {public void run() {
                ShowChannelChooser.pathView.setText(path);
            }});

            searchBar.setVisibility(View.VISIBLE);
            backButton.setVisibility(View.VISIBLE);
            radioIcon.setVisibility(View.INVISIBLE);
            ArrayList<Channel> favorites = RadioUtils.searchFavorites(filterEdit.getText().toString());
            StationAdapter adapter = new StationAdapter(context, R.layout.itemchannelslist, favorites, this, typeface);
            mainList.setAdapter(adapter);
        }
        else if (lastItem.startsWith(countryPrefix)) { // => channels of one country, last item is "COUNTRY...:<id>"
            searchBar.setVisibility(View.VISIBLE);
            backButton.setVisibility(View.VISIBLE);
            radioIcon.setVisibility(View.INVISIBLE);

            final String parentPath;
            final Country country;
            int id;
            try {
                // parentPath drops the token so the path text shows the country's name in its
                // place, while currentPath keeps the token for goUp and later re-renders to parse
                // again.
                parentPath = currentPath.substring(0, currentPath.lastIndexOf("/"));
                int semiPosition = lastItem.lastIndexOf(":");
                // 'COUNTRY:12' yields 12; a token with no ':' is parsed whole, which throws, and
                // the catch returns with the list unchanged, as does an unknown id below.
                id = Integer.valueOf(lastItem.substring(semiPosition + 1));
                country = RadioUtils.findCountry(id);
                if (country == null)
                    return;
                ShowChannelChooser.this.runOnUiThread(new Runnable() {public void run() {
                    ShowChannelChooser.pathView.setText(parentPath + "/" + country.getName());
                }});
            }
            catch (Exception e) {return;}

            // A helper and connection are opened for each render and closed in finally once the
            // query has run.
            SQLiteDatabase db = (new DatabaseHelper(context)).getWritableDatabase();

            ArrayList<Channel> channels = null;
            try {
                // The country id goes in the second argument with -1 in the third; the category
                // branch swaps the two.
                channels = DatabaseQueries.getChannels(db,id,-1, filterEdit.getText().toString());
            }
            catch (Exception e) {e.printStackTrace();}
            finally {db.close();}

            StationAdapter adapter = new StationAdapter(context, R.layout.itemchannelslist, channels, this, typeface);
            mainList.setAdapter(adapter);
        }
        else if (lastItem.startsWith(categoryPrefix)) { // => channels of one category, last item is "CATEGORY...:<id>"
            searchBar.setVisibility(View.VISIBLE);
            backButton.setVisibility(View.VISIBLE);
            radioIcon.setVisibility(View.INVISIBLE);

            int id;
            final String parentPath;
            try {
                // Same parsing as the country branch: 'CATEGORY:7' displays '<parent>/<category
                // name>' and queries id 7.
                parentPath = currentPath.substring(0, currentPath.lastIndexOf("/"));
                int semiPosition = lastItem.lastIndexOf(":");
                id = Integer.valueOf(lastItem.substring(semiPosition + 1));
                final CustomCategory category = RadioUtils.findCategory(id);
                if (category == null)
                    return;
                ShowChannelChooser.this.runOnUiThread(new Runnable() {public void run() {
                    ShowChannelChooser.pathView.setText(parentPath + "/" + category.getName());
                }});
            }
            catch (Exception e) {return;}

            SQLiteDatabase db = (new DatabaseHelper(context)).getWritableDatabase();

            ArrayList<Channel> channels;
            try {
                channels = DatabaseQueries.getChannels(db,-1, id, filterEdit.getText().toString());
            }
            catch (Exception e) {return;}
            finally {db.close();}

            StationAdapter adapter = new StationAdapter(context, R.layout.itemchannelslist, channels, this, typeface);
            mainList.setAdapter(adapter);
        }
    }

    @Override
    public void onChannelSelected(Channel channel) {
        finishWithChannel(channel.getUrl(), channel.getId());
    }

    /**
     * Every setResult in this class uses RESULT_CANCELED, so a caller can tell a chosen channel
     * apart only by the channel_id extra.
     */
    public void finishWithChannel(String channelUrl, int channelId) {
        Intent returnIntent = new Intent();
        returnIntent.putExtra("channel_id", channelId);
        returnIntent.putExtra("actualPath", currentPath);
        setResult(Activity.RESULT_CANCELED, returnIntent);
        selectedChannel = null;
        finish();
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // Each edit of filterEdit re-renders the current path, so the list is filtered as the user
        // types.
        showPath(this, currentPath);
        // The 500 limit is checked after showPath has swapped adapters, so it counts the new
        // list, unless showPath returned early.
        if (mainList.getAdapter().getCount() >= 500)
            RadioUtils.showToast(this, getResources().getString(R.string.morethanfivehundred), Toast.LENGTH_SHORT);

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    public void applyTheme(int themeNumber) {
        RadioUtils.applyBackground(backgroundLayout, this, themeNumber);
    }

    @Override
    public void onChannelLongPressed(Channel channel) {
        // Kept for onCreateContextMenu and onContextItemSelected, which act only while it is
        // non-null.
        selectedChannel = channel;
        openContextMenu(mainList);
    }
    
    public void openChannelInfo(Channel channel) {
        // allow_play 1 keeps the play button visible on the info screen.
        Intent infoIntent = new Intent(this, ShowChannelInfo.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        infoIntent.putExtra("channel_id", channel.getId());
        infoIntent.putExtra("allow_play", 1);
        startActivity(infoIntent);
    }   

    public void setupAds() {
    	
    	setAdmobBanners(getResources().getStringArray(R.array.admob_banners));
    	setAdmobInterstitials(getResources().getStringArray(R.array.admob_interstitials));
    	setHouseInterstitialId(getResources().getString(R.string.ralrodex_interstitial));
    	setHouseBannerId(getResources().getString(R.string.ralrodex_banner));
    	setAdContainer(R.id.adContainer1); 	
    	loadBanner();
    }    

    /**
     * Stepping up drops the last segment, so '<channels>/<countries>/COUNTRY:12' becomes
     * '<channels>/<countries>' and shows the country list; a path with no '/' finishes the
     * activity instead.
     */
    public void goUp() {
        if (currentPath.indexOf("/") == -1) { // already at the root
            Intent returnIntent = new Intent();
            returnIntent.putExtra("actualPath", currentPath);
            setResult(Activity.RESULT_CANCELED, returnIntent);
            finish();
        }
        else {
            int slashPosition = currentPath.lastIndexOf("/");
            showPath(this, currentPath.substring(0, slashPosition));
        }
    }

    @Override
    protected void onResume() {
        // Read on each resume, so the background follows the current setting when the user returns
        // to this screen.
        int currentTheme = RadioUtils.settings.getBackground();
        applyTheme(currentTheme);
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        goUp();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.showchannelchooser);

        // The labels must be set before the showPath call at the end of onCreate, since its
        // branches compare path segments against them.
        favoritesLabel = getString(R.string.favorites);
        countriesLabel = getString(R.string.countries);
        categoriesLabel = getString(R.string.categories);
        recentsLabel = getString(R.string.recents);
        channelsLabel = getString(R.string.channels);

        categoryPrefix = "CATEGORY";
        countryPrefix = "COUNTRY";

        // Keeps the soft keyboard from opening on its own when the filter field is shown.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        setupAds();

        // Shared through a static field with pathView, filterEdit and the adapters built in
        // showPath.
        ShowChannelChooser.typeface = Typeface.createFromAsset(getAssets(), "fonts/cd.ttf");
        backgroundLayout = (LinearLayout) findViewById(R.id.background);
        searchBar = (LinearLayout) findViewById(R.id.searchbar);
        radioIcon = (ImageView) findViewById(R.id.radioicon);
        backButton = (ImageView) findViewById(R.id.back);
        backButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                goUp();
            }
        });

        closeButton = (ImageView) findViewById(R.id.close);
        closeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent returnIntent = new Intent();
                returnIntent.putExtra("actualPath", currentPath);
                setResult(Activity.RESULT_CANCELED, returnIntent);
                finish();
            }
        });

        findButton = (ImageView) findViewById(R.id.find);
        findButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same re-render and 500-entry warning as afterTextChanged, for users who press
                // find rather than relying on typing.
                showPath(ShowChannelChooser.this, currentPath);
                if (mainList.getAdapter().getCount() >= 500)
                    RadioUtils.showToast(ShowChannelChooser.this, getResources().getString(R.string.morethanfivehundred), Toast.LENGTH_SHORT);
            }
        });

        ShowChannelChooser.pathView = (TextView) findViewById(R.id.path);
        ShowChannelChooser.pathView.setTypeface(ShowChannelChooser.typeface);
        ShowChannelChooser.mainList = (ListView)findViewById(R.id.mainlist);

        ShowChannelChooser.filterEdit = (EditText) findViewById(R.id.filter);
        ShowChannelChooser.filterEdit.setTypeface(ShowChannelChooser.typeface);
        // From here on, every setText on the filter, including the clear in showPath, re-enters
        // afterTextChanged.
        ShowChannelChooser.filterEdit.addTextChangedListener(this);
        
        // Registration is what lets openContextMenu(mainList) in onChannelLongPressed bring up the
        // channel menu.
        registerForContextMenu(ShowChannelChooser.mainList);

        // Saved state is applied first and a non-empty actualPath extra overrides it, e.g. a saved
        // '<channels>/<favorites>' loses to an extra of '<channels>/<countries>'.
        if(savedInstanceState != null)
            currentPath = savedInstanceState.getString("actualPath");
        String actualPath = getIntent().getStringExtra("actualPath");
        if (actualPath == null)
            actualPath = "";
        if (!actualPath.equals(""))
            currentPath = actualPath;
        showPath(this, currentPath);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
        // Only onChannelLongPressed sets selectedChannel, so a context-menu request without a
        // pending channel adds no items.
        if (selectedChannel != null) {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.channelmenu, menu);

            menu.setHeaderTitle(getResources().getString(R.string.channelmenutitle));
            Drawable iconAlarms = getResources().getDrawable(R.drawable.radioicon);
            menu.setHeaderIcon(iconAlarms);

            MenuItem addRemoveFavorite = menu.findItem(R.id.menu_add_remove_favorite);
            // The single favorite item switches its icon and title to match whether the channel is
            // already a favorite.
            if (RadioUtils.isFavorite(selectedChannel.getId())) {
                addRemoveFavorite.setIcon(R.drawable.favoriteon);
                addRemoveFavorite.setTitle(getResources().getString(R.string.channelmenuremfromfavorites));
            }
            else {
                addRemoveFavorite.setIcon(R.drawable.favoriteoff);
                addRemoveFavorite.setTitle(getResources().getString(R.string.channelmenuaddtofavorites));
            }
            super.onCreateContextMenu(menu, v, menuInfo);
        }


    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // With no pending channel the selection goes straight to the superclass.
        if (selectedChannel == null) {
            return super.onContextItemSelected(item);
        }

        if (item.getItemId() == R.id.menu_play_channel) {
            finishWithChannel(selectedChannel.getUrl(), selectedChannel.getId());
            selectedChannel = null;
        }
        else if (item.getItemId() == R.id.menu_add_remove_favorite) {
            if (RadioUtils.isFavorite(selectedChannel.getId())) {
                RadioUtils.removeFavorite(selectedChannel, this);
                // Re-rendering refreshes the visible list, which in the favorites section makes
                // the entry appear or disappear.
                showPath(this, currentPath);
            }
            else {
                RadioUtils.addFavorite(selectedChannel, this);
                showPath(this, currentPath);
            }
            selectedChannel = null;
        }
        else if (item.getItemId() == R.id.menu_info) {
            openChannelInfo(selectedChannel);
            selectedChannel = null;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onInterstitialClosed() {
        // Finishes without calling setResult, unlike the close button and goUp.
        finish();
    }  

	@Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);        
        outState.putString("actualPath", currentPath);        // Save UI state changes to the savedInstanceState.
        // This bundle will be passed to onCreate if the process is
        // killed and restarted.
    }
	
    @Override
    public void onStart() {
        super.onStart();
        // Analytics start and stop are paired with the activity's onStart and onStop.
        EasyTracker.getInstance(this).activityStart(this);
    }
    @Override
    public void onStop() {
        super.onStop();
        EasyTracker.getInstance(this).activityStop(this);
    }
}
