package com.calteto.laradiola;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;

/**
 * Opens the station database that RadioUtils.installDatabase extracts. Its tables come with the
 * bundled file, so there is nothing to create or upgrade.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

	public DatabaseHelper(Context context) {
		// The same path installDatabase writes to; on a device it is the app's databases folder.
		super(context, Environment.getDataDirectory() + "/data/" + context.getPackageName() + "/databases/spinkeyfmradio.dat", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
