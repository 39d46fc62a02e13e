package com.calteto.laradiola;

import android.content.Context;

/**
 * Callbacks for channel taps and long presses, plus a way to show text to the user.
 */
public interface ChannelListener {
	void onChannelSelected(Channel channel);
	void onChannelLongPressed(Channel channel);
	void showMessage(Context context,String text);
}
