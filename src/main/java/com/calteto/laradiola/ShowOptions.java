/*
 * Edits the shared settings in RadioUtils.settings: onCreate loads each value into a spinner,
 * checkbox or text field. Back saves them and returns result code 1 carrying the sleep timer
 * minutes. The spinners hold the strings of resource arrays, so a value is selected only when its
 * number, written as text, equals an item; saving parses the selected item back to an int. Exit
 * sometimes waits for an interstitial, whose closing also calls finishWithAlarm.
 */
package com.calteto.laradiola;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager.LayoutParams;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.calteto.laradiola.free.R;
import com.ralrodex.admanager.InterstitialListener;

import java.util.ArrayList;
import java.util.Arrays;

public class ShowOptions extends InterstitialListener implements OnClickListener
{
  // Controles de la ventana
  LinearLayout background;
  Spinner refreshRateSpinner;
  CheckBox receiveMessagesCheck;
  EditText signatureEdit;
  CheckBox sleepActiveCheck;
  Spinner sleepTimerSpinner;
  
  public void setBackgroundIndex(int bkgIndex)
  {
    RadioUtils.applyBackground(background, this, bkgIndex);
  }

  public void saveAndExit(boolean withAd)
  {
    // Settings are saved before the ad decision, so they are stored whichever way the screen
    // closes.
    saveSettings();
    // counter is incremented only when the random check passes, because && short-circuits. The
    // post-increment compares the old value, so once counter reaches 5 exit goes straight to
    // finishWithAlarm.
    if ( withAd && RadioUtils.randomInt(3) == 0 && RadioUtils.counter ++ < 5 )
      showInterstitial();
    else
    {
      finishWithAlarm();
    }
  }
  
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.showoptions);
    // Keeps the keyboard closed on open even though the signature field is editable.
    this.getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

    setupAds();

    Typeface plain = Typeface.createFromAsset(getAssets(), "fonts/cd.ttf");

    background = (LinearLayout) findViewById(R.id.background);
    
    ((TextView)findViewById(R.id.title)).setTypeface(plain);
    ((TextView)findViewById(R.id.lab1)).setTypeface(plain);
    ((TextView)findViewById(R.id.lab2)).setTypeface(plain);
    ((TextView)findViewById(R.id.lab3)).setTypeface(plain);
    ((TextView)findViewById(R.id.lab4)).setTypeface(plain);
    ((TextView)findViewById(R.id.lab5)).setTypeface(plain);
    ((TextView)findViewById(R.id.lab6)).setTypeface(plain);
    ((TextView)findViewById(R.id.lab7)).setTypeface(plain);
    
    // Frecuencia de Refresh de Mensajes de Usuario
    refreshRateSpinner = (Spinner)findViewById(R.id.refreshrate);
    
    String[] refreshRateItems = getResources().getStringArray(R.array.optionsrefreshmessagesrate);
    
    ArrayList<String> refreshRateList = new ArrayList<String>(Arrays.asList(refreshRateItems));
    SpinnerItemAdapter refreshRateAdapter = new SpinnerItemAdapter(this, R.layout.itemsimplespinner, refreshRateList, null, null);
    refreshRateSpinner.setAdapter(refreshRateAdapter);

    // Example: a refresh rate of 30 becomes "30" and selects the item "30"; with no matching item
    // the spinner keeps its default selection.
    String currRefreshRate = RadioUtils.settings.getRefreshRate() + "";
    for (int i = 0; i < refreshRateItems.length; i++)
      if ( refreshRateItems[i].equals(currRefreshRate) )
        refreshRateSpinner.setSelection(i);
    
    // Recibir Mensajes de Usuario
    receiveMessagesCheck = (CheckBox) findViewById(R.id.receiveusermessages);
    receiveMessagesCheck.setChecked(RadioUtils.settings.isReceiveUserMessages());
    
    // Firma de Mensajes
    signatureEdit = (EditText)findViewById(R.id.messagesignature);
    signatureEdit.setText(RadioUtils.settings.getSignature());
    signatureEdit.setTypeface(plain);
    
    // Sleep Timer Activo ?
    sleepActiveCheck = (CheckBox) findViewById(R.id.sleepactive);
    sleepActiveCheck.setChecked(RadioUtils.settings.isSleepActive());

    // Sleep Timer Minutos
    sleepTimerSpinner = (Spinner)findViewById(R.id.sleeptimer);
    
    String[] sleepTimerItems = getResources().getStringArray(R.array.optionssleeptimer);
    
    ArrayList<String> sleepTimerList = new ArrayList<String>(Arrays.asList(sleepTimerItems));
    SpinnerItemAdapter sleepTimerAdapter = new SpinnerItemAdapter(this, R.layout.itemsimplespinner, sleepTimerList, null, null);
    sleepTimerSpinner.setAdapter(sleepTimerAdapter);

    // Same text match as the refresh rate, using the sleep minutes.
    String currSleepTimerMinutes = RadioUtils.settings.getSleepMinutes() + "";
    for (int i = 0; i < sleepTimerItems.length; i++)
      if ( sleepTimerItems[i].equals(currSleepTimerMinutes) )
        sleepTimerSpinner.setSelection(i);
  }
  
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

  public void saveSettings()
  {
    // Checkbox and text values are always stored. Each spinner value is stored only if its item
    // parses as an int; otherwise the caught exception leaves the old setting in place.
    RadioUtils.settings.setReceiveUserMessages(receiveMessagesCheck.isChecked());
    RadioUtils.settings.setSignature(signatureEdit.getText().toString());
    RadioUtils.settings.setSleepActive(sleepActiveCheck.isChecked());
    
    try 
    {
      int refreshRate = Integer.parseInt((String)refreshRateSpinner.getSelectedItem());
      RadioUtils.settings.setRefreshRate(refreshRate);
    }
    catch (Exception e) { }

    try 
    {
      int sleepTimer = Integer.parseInt((String)sleepTimerSpinner.getSelectedItem());
      RadioUtils.settings.setSleepMinutes(sleepTimer);
    }
    catch (Exception e) { }

    // Called once after all fields are set, so every change is saved together.
    RadioUtils.saveSettings(this);
  }
  
  @Override
  public void onInterstitialClosed()
  {
    finishWithAlarm();
  }

  public void finishWithAlarm()
  {
	  Intent resultIntent = new Intent();

	  // Sends 0 when the sleep timer is off; otherwise it sends the selected item parsed to
	  // minutes, e.g. "15" gives 15.
	  resultIntent.putExtra("alarm_minutes", (sleepActiveCheck.isChecked() ? Integer.parseInt((String)sleepTimerSpinner.getSelectedItem()) : 0));
	  setResult(1, resultIntent);
	  finish();
  }
  
  @Override
  public void onBackPressed()
  {
    // Back always saves and may show an ad; this screen has no separate save button handler.
    saveAndExit(true);
  }

  @Override
  public void onClick(View v)
  {
  }

  @Override
  public void onResume()
  {
    super.onResume();
    // Reapplied on every resume so the stored background is shown.
    setBackgroundIndex(RadioUtils.settings.getBackground());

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
