/*
 * Fills each row of ChooserItemAdapter from a Channel: the flag of its country, its name and its
 * city. A tap is handed to the listener instead of opening a path, and this adapter also adds a
 * long press.
 */
package com.calteto.laradiola;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;

import java.util.ArrayList;

/**
 * Stations with their country's flag and their city. A tap selects the station, a long press
 * asks for its menu.
 */
public class StationAdapter extends ChooserItemAdapter<Channel> {

	public StationAdapter(Context context, int resId, ArrayList<Channel> channels, ChannelListener listener, Typeface typeface) {
		super(context, resId, channels, listener, typeface);
	}

	int getIconId(Channel channel) {
		// If findCountry returns null, getFlagId gives the unknown flag.
		return getFlagId(RadioUtils.findCountry(channel.getCountryId()));
	}

	String getName(Channel channel) {
		return channel.getName();
	}

	String getCountText(Channel channel) {
		return channel.getCity();
	}

	void onTap(Channel channel) {
		listener.onChannelSelected(channel);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final Channel channel = getItem(position);
		// The base class inflates or reuses the row, fills it and sets the tap listener. Only the
		// long-press listener is added here.
		View root = super.getView(position, convertView, parent);
		root.setOnLongClickListener(new OnLongClickListener() {
			public boolean onLongClick(View v) {
				listener.onChannelLongPressed(channel);
				// True consumes the long press, so no click follows it.
				return true;
			}
		});
		return root;
	}
}
