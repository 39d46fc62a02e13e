/*
 * Lets the user preview and pick a background theme for ShowPlayRadio. onCreate walks the grid
 * layout and tags each ImageButton with a counter from 0, in breadth-first order. Clicking a
 * thumbnail applies the matching RadioUtils.themeBackgrounds entry to the activity and remembers
 * it. Confirm stores the remembered value in RadioUtils.settings and saves it. Cancel reapplies
 * the stored background, which undoes the preview.
 */
package com.calteto.laradiola;

import android.app.Dialog;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TextView;

import com.calteto.laradiola.free.R;

import java.util.ArrayList;
import java.util.List;

public class PaintDialog extends Dialog
	implements View.OnClickListener
{		
	ImageView confirmView;
	ImageView cancelView;
	TextView titleView = null;
	
	/**
	 * Stays -1 until a valid thumbnail is clicked; while it is -1, confirm saves nothing and just
	 * closes.
	 */
	int selectedIndex = -1;

	ShowPlayRadio playRadio;
	
	/**
	 * The back key is passed to the owning activity instead of dismissing the dialog.
	 */
	public void onBackPressed()
	{
		this.playRadio.onBackPressed();
	}
	
	public PaintDialog(ShowPlayRadio context) 
	{
		super(context);
		
		this.playRadio = context;
		getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));  
	}
	
	/**
	 * Breadth-first walk using a list as a queue: each removed view is appended to the result and
	 * its children are queued. For a table with two rows of three buttons, the order is table, row
	 * one, row two, then row one's buttons before row two's.
	 */
	private List<View> collectViews(View topView)
	{
		List<View> result = new ArrayList<View>();
		List<View> temp = new ArrayList<View>();
		
		temp.add(topView);
		
		while (temp.isEmpty() == false)
		{
			View v = temp.remove(0);
			
			result.add(v);
			
			if (v instanceof ViewGroup)
			{
				ViewGroup group = (ViewGroup) v;
				
				for (int i = 0; i < group.getChildCount(); i++)
				{
					temp.add(group.getChildAt(i));
				}
			}						
		}
		
		return result;			
	}

	public void onClick(View v) 
	{
		if (v == confirmView)
		{
			if (selectedIndex != -1)
			{
				RadioUtils.settings.setBackground(selectedIndex);
				RadioUtils.saveSettings(this.playRadio);			
			}

			dismiss();
		}
		else if (v == cancelView)
		{
			this.playRadio.applyBackground(RadioUtils.settings.getBackground());
			dismiss();
		}
		else if (v instanceof ImageButton)
		{
			// Tags are the Integers set in onCreate; the bounds check makes any button numbered
			// past the themeBackgrounds length do nothing.
			int i = Integer.parseInt(v.getTag().toString());
			
			if (i >= 0 && i < RadioUtils.themeBackgrounds.length)
			{
				this.playRadio.applyBackground(RadioUtils.themeBackgrounds[i]);
				// Holds the background value from the array, not the button's position, because
				// that value is what settings store.
				selectedIndex = RadioUtils.themeBackgrounds[i];
			}					
		}
	}


    @Override
    protected void onCreate(final Bundle savedInstanceState) 
    {
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialogpaint);
        
		Typeface font = Typeface.createFromAsset(this.playRadio.getAssets(), "fonts/cd.ttf");
		
    	((TextView) findViewById(R.id.title)).setTypeface(font);
    	
		TableLayout grid = (TableLayout) findViewById(R.id.grid);
		
		List<View> views = collectViews(grid);
		
		int counter = 0;
		
		for (int i = 0; i < views.size(); i++)
		{
			View v = views.get(i);
			
			if (v instanceof ImageButton)
			{
				v.setTag(counter);
				v.setOnClickListener(this);
				counter++;
			}			
		}
    	
		confirmView = (ImageView) findViewById(R.id.confirmyes);
		confirmView.setOnClickListener(this);
		
		cancelView = (ImageView) findViewById(R.id.confirmcanc);
		cancelView.setOnClickListener(this);
    }
	
}
