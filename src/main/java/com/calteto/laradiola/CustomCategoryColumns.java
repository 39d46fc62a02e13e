/*
 * Columns read for custom categories, one for each name CustomCategory.loadFromCursor reads.
 */
package com.calteto.laradiola;

import android.provider.BaseColumns;

public interface CustomCategoryColumns extends BaseColumns {
	public static final String[] projection = new String[] { BaseColumns._ID,
			"name", "category_id",
			"channels_count" };
}
