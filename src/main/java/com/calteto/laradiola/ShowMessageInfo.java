/*
 * Shows one stored message, found by the id and type in the launching intent, and reports the
 * user's choice back to the caller through result codes. onCreate wires the views and then calls
 * loadMessage. loadMessage fills either the station panel (type 0, with channel and country read
 * from the database) or the artist icon (any other type), then attaches the share and copy
 * actions. onClick later reads the message and channel fields set there to build its result: 0
 * asks to play the channel and 3 asks to delete the message. Back, a closed interstitial or a
 * missing message return 2 with channel id -1.
 */
package com.calteto.laradiola;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.InputType;
import android.text.method.NumberKeyListener;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.calteto.laradiola.free.R;
import com.ralrodex.admanager.InterstitialListener;
import com.squareup.picasso.Picasso;

public class ShowMessageInfo extends InterstitialListener implements OnClickListener
{
  // Controles de la ventana
  LinearLayout background;
  ImageView shareButton;
  ImageView copyButton;
  ImageView artistIcon;
  ImageView authorInfoButton = null;
  ImageView deleteButton = null;
  ImageView playNowButton = null;
  TextView authorView;
  EditText messageText;
  TextView channelNameView;
  TextView countryNameView;
  TextView cityNameView;
  ImageView countryFlag;
  LinearLayout channelPanel;

  // Identificador del mensaje que se mostrara
  int unusedId = -1;
  /**
   * Both stay -1 when the intent lacks the extra, and are passed unchanged to
   * MessageStore.findMessage.
   */
  int messageId = -1;
  int messageType = -1;
  
  // Datos de ventana
  MessageItem message = null;
  /**
   * Stays null for artist messages, for station messages whose channel id is -1, and when the
   * database lookup throws.
   */
  Channel channel = null;
  
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.showmessageinfo);

    // Runs after setContentView because setupAds names its ad container by a view id in this
    // layout.
    setupAds();

    // Loaded once here and applied to every label and text view below.
    Typeface plain = Typeface.createFromAsset(getAssets(), "fonts/cd.ttf");

    background = (LinearLayout) findViewById(R.id.background);
    
    // Poner el font a los controles
    ((TextView)findViewById(R.id.title)).setTypeface(plain);
    ((TextView)findViewById(R.id.lab1)).setTypeface(plain);
    ((TextView)findViewById(R.id.lab2)).setTypeface(plain);

    // Recuperar el identificador del mensaje
    messageId = getIntent().getIntExtra("message_id", -1);
    messageType = getIntent().getIntExtra("message_type", -1);
    
    // Agregar funcionalidad a los botones
    shareButton = (ImageView)findViewById(R.id.share);
    copyButton = (ImageView)findViewById(R.id.copy);
    authorInfoButton = (ImageView) findViewById(R.id.authorinfo);
    authorInfoButton.setOnClickListener(this);
    deleteButton = (ImageView) findViewById(R.id.messageinfodelete);
    deleteButton.setOnClickListener(this);
    playNowButton = (ImageView) findViewById(R.id.messageinfoplaynow);
    playNowButton.setOnClickListener(this);

    // Obtener referencias a objetos
    authorView = (TextView)findViewById(R.id.messageinfoauthor);
    authorView.setTypeface(plain);
    
    artistIcon = (ImageView)findViewById(R.id.artisticon);
    
    messageText = (EditText)findViewById(R.id.messageinfotext);
    messageText.setTypeface(plain);
    // A listener that accepts no characters and reports TYPE_NULL means typing adds nothing to the
    // text. The view stays an EditText whose text the copy button reads.
    messageText.setKeyListener(new NumberKeyListener() {
      @Override
      protected char[] getAcceptedChars() {
        return new char[]{};
      }
      
      public int getInputType() {
        return InputType.TYPE_NULL;
      }
     
    });
    
    channelNameView = (TextView)findViewById(R.id.messageinfochannelname);
    channelNameView.setTypeface(plain);
    
    countryNameView = (TextView)findViewById(R.id.messageinfocountryname);
    countryNameView.setTypeface(plain);

    cityNameView = (TextView)findViewById(R.id.messageinfocityname);
    cityNameView.setTypeface(plain);
    
    countryFlag = (ImageView)findViewById(R.id.messageinfocountryflag);
    
    channelPanel = (LinearLayout) findViewById(R.id.messageinfochannelpanel);
    

    // Cargar los datos del mensaje    
    loadMessage(messageId, messageType);  
  }
  
  public void loadMessage(int messageId, int type)
  {
    Country country;
    
    // Recuperar el objeto del mensaje
    message = MessageStore.findMessage(messageId, type);
    if ( message == null )
    {
      RadioUtils.showToast(this, getString(R.string.messageinfomessagenotfound), Toast.LENGTH_SHORT);
      finishEmpty();
      return;
    }
    
    // Mostrar autor y mensaje
    authorView.setText(message.getAuthor());
    messageText.setText(message.getText());
    
    // Type 0 is handled as a station message; every other type takes the artist branch.
    if ( message.getType() == 0 )
    {
    	// Mensaje de emisora
	    authorInfoButton.setVisibility(View.GONE);
    
	    // Reset here so the country panel is filled only when the lookup below succeeds.
	    country = null;
    
	    // Existe emisora para este mensaje ?
	    if ( message.getChannelId() != -1 )
	    {
	      // Recuperar objeto de la emisora y el país
	      SQLiteDatabase db = (new DatabaseHelper(this)).getWritableDatabase();
	      try
	      {
	        channel = DatabaseQueries.getChannel(db, message.getChannelId());
	        country = DatabaseQueries.getCountry(db, channel.getCountryId());
	      }
	      catch (Exception e)
	      {
	        // A failure in either query drops the channel, so a channel found before a failing
	        // country lookup is discarded too and Play Now sends -1.
	        channel = null;
	      }
	      finally
	      {
	        db.close();
	      }
    
	      // Mostrar datos de la emisora y el pais
	      if ( channel != null )
	      {
	        channelNameView.setText(channel.getName());
	        cityNameView.setText(channel.getCity());
	      }
    
	      if ( country != null )
	      {
	        countryNameView.setText(country.getName());
        
	        // Flag drawables are named after the lowercase acronym, e.g. "MX" gives "mx". "do"
	        // becomes "_do" because a Java keyword cannot be a resource name.
	        String flagName = country.getAcronym().toLowerCase();
	        if (flagName.toUpperCase().equals("DO"))
	          flagName = "_do";
    
	        int flagId = RadioUtils.getDrawableId(this, flagName);
	        // If loading the drawable for that id throws, the generic unknown flag is shown
	        // instead.
	        try
	        {
	          countryFlag.setImageDrawable(getResources().getDrawable(flagId));
	        }
	        catch (Exception e)
	        {
	          countryFlag.setImageDrawable(getResources().getDrawable(R.drawable._unknown));
	        }
	      }
	    }
    }
    else
    {
    	// Mensaje de artista
    	channelPanel.setVisibility(View.GONE);
    	
	    // Tratar de bajar el icono del artista
	    if ( !message.getImageUrl().equals("") )
	    {
	    	// With a non-empty URL, the app icon is shown while loading and on error, and
	    	// IconTransformation is applied before display; with an empty URL the icon stays as
	    	// laid out.
	    	Picasso.with(this).load(message.getImageUrl()).placeholder(getResources().getDrawable(R.drawable.laradiolaiconbig)).error(getResources().getDrawable(R.drawable.laradiolaiconbig)).transform(new IconTransformation()).into(artistIcon);
	    }
	    	
	    // Agregar la accion del boton
	    final String artistName = message.getAuthor();
	    artistIcon.setOnClickListener(new OnClickListener()
	    {
	    	@Override
			public void onClick(View v) 
			{
	    		// Unlike the author info button, this opens the artist screen without finishing
	    		// this one.
	    		Intent i = new Intent(ShowMessageInfo.this, ShowArtistInfo.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    		    i.putExtra("artist_name", artistName);
    		    startActivity(i);
	    	}
	    	
	    });
    }
    
    // Botones de comportamiento comunes
    
    // Agregar Funcionalidad al boton de SHARE
    shareButton.setOnClickListener(new OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        // Example: an artist message by "A" with image URL "u" and text "t" shares "A\nu\nt\n"
        // plus the sharedby string. Station messages leave out the URL line.
        String msg = "";
        msg += message.getAuthor() + "\n";
        if ( message.getType() == 1 )
        {
          if ( !message.getImageUrl().equals("") )
            msg += message.getImageUrl() + "\n";
        }
        msg += message.getText();
	    msg += "\n" + getResources().getString(R.string.sharedby);
        
        RadioUtils.shareText(ShowMessageInfo.this, message.getAuthor(), msg);
      }
    });
    
    
    // Agregar funcionalidad al boton COPY
    copyButton.setOnClickListener(new OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        // Copies what the text view currently shows, which is the message text set in loadMessage.
        RadioUtils.copyToClipboard(ShowMessageInfo.this, messageText.getText().toString());
        RadioUtils.showToast(ShowMessageInfo.this, ShowMessageInfo.this.getResources().getString(R.string.copied), Toast.LENGTH_SHORT);
      }
    });
  }

  protected void onResume()
  {
    // Reapplied on every resume so the current background setting shows after returning to this
    // screen.
    setBackgroundIndex(RadioUtils.settings.getBackground());
    super.onResume();
  }

  public void setBackgroundIndex(int bkgIndex)
  {
    RadioUtils.applyBackground(background, this, bkgIndex);
  }
  
  /**
   * Ad ids come from resource arrays and strings. The banner and interstitial both start loading
   * here, so a later interstitial close can reach onInterstitialClosed.
   */
  public void setupAds()
  {
    // Configurar AdManager AdMob
     setAdmobBanners(getResources().getStringArray(R.array.admob_banners));

     // Tratar de cargar Interstitials
     setAdmobInterstitials(getResources().getStringArray(R.array.admob_interstitials));

     // Configurar AdManager Ralrodex
     setHouseInterstitialId(getResources().getString(R.string.ralrodex_interstitial));
     setHouseBannerId(getResources().getString(R.string.ralrodex_banner));

     setAdContainer(R.id.adContainer1);

     loadBanner();
     loadInterstitial();
  }
  
  /**
   * Result code 2 with channel_id -1 is the result shared by back, a closed interstitial and a
   * missing message.
   */
  public void finishEmpty()
  {
    Intent resultIntent = new Intent();

    resultIntent.putExtra("channel_id", -1);
    setResult(2, resultIntent);
    finish();
  }
  
  @Override
  public void onInterstitialClosed()
  {
    finishEmpty();
  }


  @Override
  public void onBackPressed()
  {
    finishEmpty();
  }
  
  @Override
  public void onClick(View v) 
  {
    // The channel is the one loaded in loadMessage for a station message; without one the id is -1.
    if ( v == playNowButton)
    {
      Intent resultIntent = new Intent();

      resultIntent.putExtra("channel_id", channel != null ? channel.getId() : -1);
      setResult(0, resultIntent);
      finish();
    }
    else if ( v == deleteButton )
    {
      Intent resultIntent = new Intent();

      // Id and type together identify the message, the same pair loadMessage used to find it.
      resultIntent.putExtra("message_id", message.getId());
      resultIntent.putExtra("message_type", message.getType());
      setResult(3, resultIntent);
      finish();
    }
    else if ( v == authorInfoButton )
    {
    	// Reachable only for non-station messages, since loadMessage hides this button for type 0.
    	Intent i = new Intent(this, ShowArtistInfo.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    i.putExtra("artist_name", message.getAuthor());
	    startActivity(i);
	    finish();
    }
  }
  
  @Override
  public void onStart()
  {
    super.onStart();
    // Starts the analytics session, which onStop pairs with activityStop.
    EasyTracker.getInstance(this).activityStart(this);
  }
 
  @Override
  public void onStop()
  {
    super.onStop();
    EasyTracker.getInstance(this).activityStop(this);
  }
}
