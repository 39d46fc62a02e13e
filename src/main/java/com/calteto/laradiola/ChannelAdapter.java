/*
 * Fills each row of ChooserItemAdapter from a Country: its flag, its name and its station count.
 * The base class builds the row view.
 */
package com.calteto.laradiola;

import android.content.Context;
import android.graphics.Typeface;

import java.util.ArrayList;

/**
 * Countries with their flag and station count. A tap opens the country's level.
 */
public class ChannelAdapter extends ChooserItemAdapter<Country> {

	public ChannelAdapter(Context context, int resId, ArrayList<Country> countries, ChannelListener listener, Typeface typeface) {
		super(context, resId, countries, listener, typeface);
	}

	int getIconId(Country country) {
		// getFlagId gives the unknown flag when no drawable matches the lowercased acronym.
		return getFlagId(country);
	}

	String getName(Country country) {
		return country.getName();
	}

	String getCountText(Country country) {
		return String.valueOf(country.getChannelsCount());
	}

	void onTap(Country country) {
		// moveTo puts channelsLabel in front, so country id 12 sends
		// channelsLabel/countriesLabel/countryPrefix:12 to showPath.
		moveTo(ShowChannelChooser.countriesLabel + "/" + ShowChannelChooser.countryPrefix + ":" + country.getId());
	}
}
