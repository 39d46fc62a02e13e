/*
 * Static read-only queries over the channels, countries, custom categories and version tables.
 * Each turns cursor rows into model objects through their loadFromCursor. Lists are sorted with
 * "name COLLATE NOCASE", so case does not affect the order. Each method closes its cursor once the
 * rows are read, and the channel queries pass on the decryption exceptions that Channel raises
 * while loading a row.
 */
package com.calteto.laradiola;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class DatabaseQueries {
	/**
	 * Returns null when no country has that id, otherwise the matching row.
	 */
	public static Country getCountry(SQLiteDatabase db, int countryId) {
		Country result = null;
		Country country = new Country();
		Cursor cursor = null;
		cursor = db.query(true, "countries", CountryColumns.projection, "_id=" + countryId, null, null, null, null, null);
		if (cursor.moveToFirst()) {
			country.loadFromCursor(cursor);
			result = country;
		}
		cursor.close();
		
		return result;
	}
	
	public static ArrayList<Country> getAllCountries(SQLiteDatabase db) {
		ArrayList<Country> countryList = new ArrayList<Country>();		
		Cursor cursor = null;
		String order = "name COLLATE NOCASE";
		cursor = db.query(true, "countries", CountryColumns.projection, null, null, null, null, order, null);
		if (cursor != null) {
			while (cursor.moveToNext()) {
				Country country = new Country();
				country.loadFromCursor(cursor);
				countryList.add(country);
			}
			cursor.close();
		}
		return countryList;
	}
	
	/**
	 * Each active filter is joined with AND. For countryId 5, customCategoryId 2 and "rock", the
	 * where string becomes "(custom_category_id=2) AND (country_id=5) AND ( (name like ?) )" with
	 * the argument "%rock%". Text shorter than 3 characters is ignored when another filter is
	 * present. Results are capped at 500 rows ordered by name.
	 */
	public static ArrayList<Channel> getChannels(
			SQLiteDatabase db, 
			int countryId, 
			int customCategoryId, 
			String filterText
		)  throws Exception{
		// With no country, no custom category and no text of at least 3 characters, the query would
		// match every channel, so the call is refused.
		if (countryId == -1 && customCategoryId == -1 && ( filterText == null || filterText.length() < 3 )) {
			throw new Exception("At least one filter is required");
		}
		
		String where = "";
		String[] whereArgs = null;
		
		//custom category
		if (customCategoryId != -1)
			where += "(custom_category_id="  + customCategoryId + ")";
		
		//country
		if (countryId != -1) {
			if (!where.equals(""))
				where+= " AND ";
			where += "(country_id="  + countryId + ")";
		}
		
		//filter text, passed as an argument
		if (filterText != null && !filterText.equals("") && filterText.length() >= 3 ) {
			if (!where.equals(""))
				where+= " AND ";
			where += " ( ";
			where += " (name like ?) ";
			where += " ) ";
			// The % on both sides makes this a substring match, and SQLite LIKE ignores ASCII
			// case, so "rock" matches "Classic Rock FM".
			whereArgs = new String[] { "%" + filterText + "%" };
		}
			
		ArrayList<Channel> channelList = new ArrayList<Channel>();
		
		Cursor cursor = null;
		String order = "name COLLATE NOCASE";
		
		cursor = db.query(
				true, 
				"channels", 
				ChannelColumns.projection, 
				where, 
				whereArgs, 
				null, 
				null, 
				order,
				"500"
			);
			
		if (cursor != null) {
			while (cursor.moveToNext()) {
				Channel channel = new Channel();
				channel.loadFromCursor(cursor);
				channelList.add(channel);
			}
			cursor.close();
		}
		return channelList;
	}
	
	public static ArrayList<CustomCategory> getCustomCategories(
			SQLiteDatabase db, 
			String filterText
		) {
		
		// Stays empty when there is no usable filter text; an empty selection adds no WHERE
		// clause, so every custom category is returned.
		String where = "";
		String[] whereArgs = null;
		
		//filter text, passed as an argument
		if (filterText != null && !filterText.equals("") && filterText.length() >= 3 ) {
			where += " (name like ?) ";
			whereArgs = new String[] { "%" + filterText + "%" };
		}
			
		ArrayList<CustomCategory> customCategoryList = new ArrayList<CustomCategory>();
		
		Cursor cursor = null;
		String order = "name COLLATE NOCASE";
		
		cursor = db.query(
				true, 
				"custom_categories", 
				CustomCategoryColumns.projection, 
				where, 
				whereArgs, 
				null, 
				null, 
				order,
				null
			);
			
		if (cursor != null) {
			while (cursor.moveToNext()) {
				CustomCategory cc = new CustomCategory();
				cc.loadFromCursor(cursor);
				customCategoryList.add(cc);
			}
			cursor.close();
		}
		return customCategoryList;
	}
	
	/**
	 * Reads only the first row of the version table; -1 means the table has no rows.
	 */
	public static long getDatabaseVersion(SQLiteDatabase db) {
		long result = -1;
		
		Cursor cursor = db.query(true, "version", VersionColumns.projection, null, null, null, null, null, null);
		if (cursor.moveToFirst()) {
			result = cursor.getLong(cursor.getColumnIndex("version"));
		}
		cursor.close();
		
		return result;
	}
	

	public static CustomCategory getCustomCategory(
			SQLiteDatabase db, 
			int customCategoryId
		) {
		CustomCategory result = null;
		CustomCategory cc = new CustomCategory();
		Cursor cursor = null;
		cursor = db.query(true, "custom_categories", CustomCategoryColumns.projection, "_id=" + customCategoryId, null, null, null, null, null);
		if (cursor.moveToFirst()) {
			cc.loadFromCursor(cursor);
			result = cc;
		}
		cursor.close();
		
		return result;
	}
	
	/**
	 * ids goes straight into the IN list, so it must already be a comma-separated list of numbers:
	 * "3,7,12" gives "_id IN (3,7,12)". Rows come back sorted by name rather than in the given
	 * order, and ids with no row are skipped.
	 */
	public static ArrayList<Channel> getChannelsByIds(
			SQLiteDatabase db,
			String ids
		) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
		
		String where = "_id IN " + "(" + ids +")";
			
		ArrayList<Channel> channelList = new ArrayList<Channel>();
		Cursor cursor = null;
		String order = "name COLLATE NOCASE";
		
		cursor = db.query(
				true, 
				"channels", 
				ChannelColumns.projection, 
				where, 
				null, 
				null, 
				null, 
				order,
				null
			);
		
		if (cursor != null) {
			while (cursor.moveToNext()) {
				Channel channel = new Channel();
				channel.loadFromCursor(cursor);
				channelList.add(channel);
			}
			cursor.close();
		}
		return channelList;
	}

	/**
	 * Uses SELECT * instead of the projection; loadFromCursor finds columns by name, so extra
	 * columns do no harm. Returns null if the table is empty, and the finally block closes the
	 * cursor even when decrypting the url throws.
	 */
	public static Channel getRandomChannel(SQLiteDatabase db) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
		Cursor cursor = db.rawQuery("SELECT * FROM channels ORDER BY RANDOM() LIMIT 1",null);
		Channel result = new Channel();
		try {
			if (cursor.moveToFirst()) {
				result.loadFromCursor(cursor);
			}
			else
				result = null;
		} finally {
			cursor.close();
		}
		
		return result;
	}
	
	/**
	 * Returns null when no channel has that id; closing the cursor in finally keeps a decryption
	 * failure from leaving it open.
	 */
	public static Channel getChannel(SQLiteDatabase db, int channelId) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
		Channel result = null;
		Channel channel = new Channel();
		Cursor cursor = null;
		cursor = db.query(true, "channels", ChannelColumns.projection, "_id=" + channelId, null, null, null, null, null);
		try {
			if (cursor.moveToFirst()) {
				channel.loadFromCursor(cursor);
				result = channel;
			}
		} finally {
			cursor.close();
		}
		
		return result;
	}
}
