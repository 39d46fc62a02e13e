/*
 * Columns read for countries, each one needed by Country.loadFromCursor.
 */
package com.calteto.laradiola;

import android.provider.BaseColumns;

public interface CountryColumns extends BaseColumns {
	public static final String[] projection = new String[] { BaseColumns._ID,
			"name", "acronym",
			"channels_count" };

}
