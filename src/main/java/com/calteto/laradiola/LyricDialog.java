/*
 * Shows a song's title, author and lyric in a full-screen translucent dialog, all drawn in a font
 * loaded from the app's assets. It offers three buttons: dismiss, copy the three texts to the
 * clipboard, or share them with a localized sign-off line. The constructor only stores the texts;
 * onCreate looks up the views and fills them in.
 */
package com.calteto.laradiola;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.calteto.laradiola.free.R;

class LyricDialog extends Dialog 
{
	Activity activity;
	
	TextView titleView;
	TextView authorView;
	TextView lyricView;
	
	ImageView shareView;
	ImageView copyView;
	ImageView confirmView;
	
	String title = "";
	String author = "";
	String lyric = "";
	
	LyricDialog(final Activity parent, String title, String author, String lyric)
	{
		// The translucent full-screen theme and the transparent window background set in onCreate
		// let the layout draw over the parent activity.
		super(parent, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);

		this.activity = parent;
		this.title = title;
		this.author = author;
		this.lyric= lyric;
	}
	
	@Override
	public void onBackPressed()
	{
		dismiss();		
	}
	
    @Override
    protected void onCreate(final Bundle savedInstanceState) 
    {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialoglyric);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        
    	// The typeface is created from the parent activity's assets again on each onCreate.
    	Typeface font = Typeface.createFromAsset(activity.getAssets(), "fonts/cd.ttf");
        
        titleView = (TextView) findViewById(R.id.title);
        titleView.setTypeface(font);
        titleView.setText(title);
        
        authorView = (TextView) findViewById(R.id.author);
        authorView.setTypeface(font);
        authorView.setText(author);        
        
        lyricView = (TextView) findViewById(R.id.lyric);
        lyricView.setTypeface(font);
        lyricView.setText(lyric);  
        
        shareView = (ImageView) findViewById(R.id.share);
        copyView = (ImageView) findViewById(R.id.copy);
        confirmView = (ImageView) findViewById(R.id.confirmyes);
        
		confirmView.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view) 
			{
				dismiss();				
			}			
		});
		
		copyView.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view) 
			{
				// The clipboard text joins title, author and lyric with newlines and has no
				// sign-off line, unlike the shared text.
				RadioUtils.copyToClipboard(activity, title + "\n" + author + "\n" + lyric);				
				RadioUtils.showToast(activity, activity.getResources().getString(R.string.copied), Toast.LENGTH_SHORT);
			}			
		});
		
		shareView.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view) 
			{
				// The shared body is title, author and lyric, each followed by a newline, then the
				// sharedby string; the title is also passed on its own as the subject argument.
				final String shareWith = activity.getResources().getString(R.string.sharedby);
        		String body = "";
        		body += title + "\n";
        		body += author + "\n";
				body += lyric + "\n";
        		body += shareWith;
        		RadioUtils.shareText(activity, title, body);
			}			
		});
    }

}
