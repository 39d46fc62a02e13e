/*
 * The single column of the version table, read by getDatabaseVersion.
 */
package com.calteto.laradiola;

import android.provider.BaseColumns;

public interface VersionColumns extends BaseColumns {
	static final String[] projection = new String[] { "version" };
}
