/*
 * Lists the channel table columns the queries request, matching the names Channel.loadFromCursor
 * reads.
 */
package com.calteto.laradiola;

import android.provider.BaseColumns;

public interface ChannelColumns extends BaseColumns {
	public static final String[] projection = new String[] { BaseColumns._ID,
			"name", "description",
			"country_id", "category_id",
			"custom_category_id", "url",
			"website", "city",
			"speed", "player",
			"android_ok" };

}
