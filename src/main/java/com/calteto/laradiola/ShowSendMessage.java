/*
 * Composes a user message for the channel id in the launching intent and sends it on a background
 * thread. sendMessage checks the text, picks or stores the signature and re-encodes both strings.
 * It then hands a MessageItem to SendMessageThread together with a SendResultHandler. On the UI
 * thread, the handler turns the "finish" or "error" tag into a toast through onSendResult. Back
 * and a finished send both call exitOrReturn(true), and the activity finishes in
 * onInterstitialClosed.
 */
package com.calteto.laradiola;

import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.calteto.laradiola.free.R;
import com.ralrodex.admanager.InterstitialListener;

public class ShowSendMessage extends InterstitialListener implements OnClickListener
{
  // Controles de la ventana
  LinearLayout background;
  EditText signatureEdit;
  EditText messageEdit;
  Button sendButton;

  /**
   * Null until the first send; showProgress replaces it on each send and hideProgress dismisses
   * the current one.
   */
  LoadingDialog progressDialog = null;
  
  /**
   * -1 when the intent has no channel_id; copied into every MessageItem sent.
   */
  int channelId = -1;
  
  private void showProgress() 
  {
	  progressDialog = new LoadingDialog(this, "");
	  progressDialog.show();
  }

  private void hideProgress() 
  {
	  if (progressDialog != null )
	    progressDialog.dismiss();
  }

  /**
   * Created on the UI thread in sendMessage, so handleMessage runs there and may touch views.
   */
  private class SendResultHandler extends Handler
  {
    @Override
    public void handleMessage(Message msg) 
    {
      String tag = msg.getData().getString("tag");
      
      // Tags other than "finish" and "error" are ignored, which leaves the progress dialog open.
      if ( tag.equals("finish") )      
        onSendResult(getString(R.string.sendmessagesent));
      else if ( tag.equals("error") )      
        onSendResult(getString(R.string.sendmessageerror));
      
    }
  }
  
  public void onSendResult(String caption)
  {
    // The dialog is dismissed before the toast and exit, for success and failure alike.
    hideProgress();
    
    RadioUtils.showToast(this, caption, Toast.LENGTH_LONG);
    
    exitOrReturn(true);
  }
  
  public void setBackgroundIndex(int bkgIndex)
  {
    RadioUtils.applyBackground(background, this, bkgIndex);
  }

  public void exitOrReturn(boolean withAd)
  {
    // With an ad, finishing is left to onInterstitialClosed.
    if ( withAd )
      showInterstitial();
    else
      finish();
  }
  
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.showsendmessage);
    
    channelId = getIntent().getIntExtra("channel_id", -1);

    // Keeps the keyboard closed on open even though both fields are editable.
    this.getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

    setupAds();

    Typeface plain = Typeface.createFromAsset(getAssets(), "fonts/cd.ttf");

    background = (LinearLayout) findViewById(R.id.background);

    ((TextView)findViewById(R.id.title)).setTypeface(plain);
    ((TextView)findViewById(R.id.lab1)).setTypeface(plain);
    ((TextView)findViewById(R.id.lab2)).setTypeface(plain);

    signatureEdit = (EditText)findViewById(R.id.sendmessagemessagesignature);
    signatureEdit.setTypeface(plain);
    signatureEdit.setText(RadioUtils.settings.getSignature());
    
    messageEdit = (EditText)findViewById(R.id.sendmessagemessagetext);
    messageEdit.setTypeface(plain);

    sendButton = (Button)findViewById(R.id.sendmessagesend);
    sendButton.setTypeface(plain);
    sendButton.setOnClickListener(this);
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

  public void sendMessage()
  {
    String message = messageEdit.getText().toString();
    // Only the exact empty string is rejected, before any dialog or thread starts; text of spaces
    // is sent.
    if ( message.equals("") )
    {
      RadioUtils.showToast(this, getString(R.string.sendmessageemptymessage), Toast.LENGTH_LONG);
      return;
    }
    
    // Enviar el mensaje por Internet
    String author = signatureEdit.getText().toString();
    // A blank signature is sent as the anonymous author but is not saved to settings. A typed one
    // is saved.
    if ( author.equals("") )
      author = getString(R.string.sendmessageanonymousauthor);
    else
    {
      RadioUtils.settings.setSignature(author);
      RadioUtils.saveSettings(this);
    }

    // Corregir al formato utf-8
    author = RadioUtils.reencodeUtf8(author);
    // Re-encoding happens after the signature is saved, so settings keep the text as typed.
    message = RadioUtils.reencodeUtf8(message);

    MessageItem messageItem = new MessageItem(-1, -1L, 0, author, message, channelId, "");

    // The dialog is shown before the thread starts, so a result arriving quickly can still dismiss
    // it.
    showProgress();
    SendMessageThread thread = new SendMessageThread(new SendResultHandler(), this, messageItem);
    thread.start();
  }
    
  @Override
  public void onResume()
  {
    super.onResume();
    setBackgroundIndex(RadioUtils.settings.getBackground());
  }
  
  @Override
  public void onInterstitialClosed()
  {
    finish();
  }


  @Override
  public void onBackPressed()
  {
    exitOrReturn(true);
  }

  @Override
  public void onClick(View v)
  {
    if (v == sendButton)
    {
      sendMessage();
    }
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
