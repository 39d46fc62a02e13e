/*
 * Shows a title-less dialog on a transparent window with the dialogchannelloading layout and an
 * optional status message, both texts in the fonts/cd.ttf typeface. The message is stored at
 * construction and applied in onCreate, because statusView only exists once the layout has been
 * set.
 */
package com.calteto.laradiola;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Window;
import android.widget.TextView;

import com.calteto.laradiola.free.R;

public class LoadingDialog extends Dialog {
	TextView statusView;
	String message;
	Activity activity;
	
	public LoadingDialog(Activity act) {
		super(act);
		statusView = null;
		message = null;
		activity = act;
		this.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT)); 
	}
	
	public LoadingDialog(Activity act, String msg) {
		this(act);
		message = msg;
	}
	
	/**
	 * Dismisses first and then hands the back press to the owning activity, so a single press both
	 * closes the dialog and navigates back.
	 */
	@Override
	public void onBackPressed() {
	    dismiss();
	    activity.onBackPressed();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {	
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialogchannelloading);		
		Typeface cd = Typeface.createFromAsset(activity.getAssets(),"fonts/cd.ttf");
		
		((TextView)findViewById(R.id.starting)).setTypeface(cd);
		statusView = (TextView)findViewById(R.id.loadingstatus);
		statusView.setTypeface(cd);

		if (message != null)
			statusView.setText(message);
	}
}
