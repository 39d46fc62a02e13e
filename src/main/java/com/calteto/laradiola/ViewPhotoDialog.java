/*
 * Shows a remote image full screen with a title and description, and saves the image to the public
 * Downloads folder on request. onCreate loads the image with Picasso while bypassing its caches,
 * hides the spinner when loading ends, and adds zoom support on success. The save button fetches
 * the image again through Picasso into the callback Target. Its onBitmapLoaded writes a JPEG on a
 * new background thread and reports the outcome with a toast.
 */
package com.calteto.laradiola;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import uk.co.senab.photoview.PhotoViewAttacher;

import com.calteto.laradiola.free.R;
import com.squareup.picasso.Callback;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

class ViewPhotoDialog extends Dialog implements View.OnClickListener
{
	Activity activity;
	
	ImageView photoView;
	ProgressBar loadingBar;
	Button saveButton;
	
	TextView titleView;
	TextView descriptionView;
	LinearLayout backgroundLayout;
	
	String imageUrl;
	
	String descriptionText = "";
	String titleText = "";
	
	ViewPhotoDialog(final Activity parent, String description, String title, String imageUrl)
	{
		super(parent, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);

		this.activity = parent; 
		this.imageUrl = imageUrl;
		this.titleText = title;
		this.descriptionText = description;
	}

	/**
	 * Uses backgroundLayout, so it only works once onCreate has looked that layout up.
	 */
	public void applyBackground(int tag)
	{
		RadioUtils.applyBackground(this.backgroundLayout, activity, tag);			
	}
	

	public void dismiss()
	{
		super.dismiss();
	}
	
	public void onBackPressed()
	{
		dismiss();		
	}
	
	public void onClick(View v)
	{
		if (v == saveButton)
		{
			// The Target is kept in a field so the dialog holds a reference to it while Picasso
			// loads, since Picasso keeps targets only weakly.
			Picasso.with(activity).load(imageUrl).into(callback);
		}
	}
	
	// Saves the loaded image as a JPEG into the public downloads folder.
	private Target callback = new Target()
	{
		public void onBitmapFailed(Drawable drawable)
		{
			// A failed download gives the same error toast as a failed file write.
			RadioUtils.showToast(activity, activity.getString(R.string.errorwriting), Toast.LENGTH_SHORT);			
		}

		public void onBitmapLoaded(final Bitmap bitmap, Picasso.LoadedFrom from)
		{
			// File creation and JPEG compression run off the main thread, so a large bitmap does
			// not block the UI.
			Thread thread = new Thread(new Runnable() 		
			{
				@Override
				public void run() 
				{
					File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);      
					
					// The name is IMG_ plus a timestamp to the second. If that file exists, k=1
					// gives the suffix _2, k=2 gives _3, and so on, so two saves in the same
					// second become IMG_<stamp>.jpg and IMG_<stamp>_2.jpg.
					String timeStamp = new SimpleDateFormat("yyyy_MM_dd_HHmmss").format(new Date());
					int k = 0;
					
					while(true)
					{
						String index = (k == 0) ? "" : "_" + (k + 1);
						String nameText = "IMG_" + timeStamp + index + ".jpg";              
						File file = new File(dir, nameText);
						
						if (file.exists() == false)
						{
							try
							{
								// mkdirs creates the Downloads folder if it is missing; quality
								// 100 is the highest JPEG quality setting.
								file.getParentFile().mkdirs();
								file.createNewFile();
								FileOutputStream fos = new FileOutputStream(file);            	 
								bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
								fos.close();
								
								RadioUtils.showToast(activity, activity.getString(R.string.saved), Toast.LENGTH_SHORT);
							}
							catch(Exception e)
							{
								e.printStackTrace();
								RadioUtils.showToast(activity, activity.getString(R.string.errorwriting), Toast.LENGTH_SHORT);						
							}
							
							// The loop stops at the first free name whether the write succeeded or
							// not, so a failed write is not retried under another name.
							break;
						}
						
						k++;
					}                               
				}            
			});

			thread.start();			
		}

		public void onPrepareLoad(Drawable drawable)
		{
		}
	};
	
    @Override
    protected void onCreate(final Bundle savedInstanceState) 
    {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialogviewphoto);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        
        Typeface font = Typeface.createFromAsset(activity.getAssets(), "fonts/cd.ttf");
        
        backgroundLayout = (LinearLayout) findViewById(R.id.background);
        
        applyBackground(RadioUtils.settings.getBackground());
        
        titleView = (TextView) findViewById(R.id.title);
        titleView.setTypeface(font);
        
        descriptionView = (TextView) findViewById(R.id.description);
        descriptionView.setTypeface(font);
        
        // With a title, the title goes in the title view and any description in the description
        // view. With no title, the description moves up into the title view and the description
        // view stays unset.
        if (!titleText.equals(""))
        {
        	titleView.setText(titleText);
        	
        	if (!descriptionText.equals(""))
        	{
        		descriptionView.setText(descriptionText);
        	}
        }
        else if (!descriptionText.equals(""))
        {
        	titleView.setText(descriptionText);
        }
		
        saveButton = (Button) findViewById(R.id.viewphotosave);
        saveButton.setTypeface(font);
        saveButton.setOnClickListener(this);

        loadingBar = (ProgressBar) findViewById(R.id.viewphotoloading);
        photoView = (ImageView) findViewById(R.id.viewphotobmp);        
        
        // The memory and network cache policies make the dialog download a fresh image each time
        // it opens.
        Picasso.with(activity).load(imageUrl).memoryPolicy(MemoryPolicy.NO_CACHE).networkPolicy(NetworkPolicy.NO_CACHE).into(photoView, new Callback()
		{
			public void onError()
			{
				loadingBar.setVisibility(View.GONE);
			}

			public void onSuccess()
			{
				loadingBar.setVisibility(View.GONE);
				
				// The attacher is added only after the bitmap is in place; it gives the image view
				// pinch zoom and panning.
				new PhotoViewAttacher(photoView);
			}
		});		
    }


}
