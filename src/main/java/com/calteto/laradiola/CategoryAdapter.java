/*
 * Fills each row of ChooserItemAdapter from a CustomCategory: the generic radio icon, the category
 * name and its station count. The base class builds the row view and wires taps to onTap.
 */
package com.calteto.laradiola;

import android.content.Context;
import android.graphics.Typeface;

import com.calteto.laradiola.free.R;

import java.util.ArrayList;

/**
 * Categories with their station count. A tap opens the category's level.
 */
public class CategoryAdapter extends ChooserItemAdapter<CustomCategory> {

	public CategoryAdapter(Context context, int resId, ArrayList<CustomCategory> categories, ChannelListener listener, Typeface typeface) {
		super(context, resId, categories, listener, typeface);
	}

	int getIconId(CustomCategory category) {
		return R.drawable.radioicon;
	}

	String getName(CustomCategory category) {
		return category.getName();
	}

	String getCountText(CustomCategory category) {
		return String.valueOf(category.getChannelsCount());
	}

	void onTap(CustomCategory category) {
		// moveTo puts channelsLabel in front, so a category with id 7 sends
		// channelsLabel/categoriesLabel/categoryPrefix:7 to listener.showPath.
		moveTo(ShowChannelChooser.categoriesLabel + "/" + ShowChannelChooser.categoryPrefix + ":" + category.getId());
	}
}
