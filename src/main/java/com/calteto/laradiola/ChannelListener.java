package com.calteto.laradiola;

import android.content.Context;

/**
 * Callbacks for channel taps and long presses, plus a way to open the chooser level at a path.
 */
public interface ChannelListener {
	void onChannelSelected(Channel channel);
	void onChannelLongPressed(Channel channel);
	void showPath(Context context,String path);
}
