/*
 * Lists the chooser root's sections by name only, each with the generic radio icon and no count.
 */
package com.calteto.laradiola;

import android.content.Context;
import android.graphics.Typeface;

import com.calteto.laradiola.free.R;

import java.util.ArrayList;

/**
 * The chooser root's sections. Each name is also that section's path label.
 */
public class StringAdapter extends ChooserItemAdapter<String> {

	public StringAdapter(Context context, int resId, ArrayList<String> sections, Typeface typeface, ChannelListener listener) {
		super(context, resId, sections, listener, typeface);
	}

	int getIconId(String section) {
		return R.drawable.radioicon;
	}

	String getName(String section) {
		return section;
	}

	String getCountText(String section) {
		return "";
	}

	void onTap(String section) {
		// The name is the sub-path, so section S goes to channelsLabel/S.
		moveTo(section);
	}
}
