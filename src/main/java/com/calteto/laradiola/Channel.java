/*
 * Holds one radio channel row and fills it from a database cursor, decrypting the stored url
 * through CryptoUtils with the class key. New instances have id fields of -1, which the query code
 * treats as "no filter", and empty strings. The same class also serves as a Comparator that orders
 * channels by name. getUrlList splits the decrypted url into the separate addresses it may hold.
 */
package com.calteto.laradiola;

import android.database.Cursor;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Comparator;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class Channel implements Comparator {
	int id;
	String name;
	String description;
	int country_id;
	int category_id;
	int custom_category_id;
	String url;
	String website;
	String city;
	String speed;
	String player;
	int androidOk;

	public Channel() {
		id = -1;
		name = "";
		description = "";
		country_id = -1;
		category_id = -1;
		custom_category_id = -1;
		url = "";
		website = "";
		city = "";
		speed = "";
		player = "";
		androidOk = 0;
	}

	/**
	 * Key string passed to CryptoUtils.decrypt for every channel url.
	 */
	private static final String key = "YOUR_URL_KEY";

	/**
	 * Decrypts a hex-encoded url with the class key; any crypto failure is thrown to the caller
	 * rather than handled here.
	 */
	public static String decryptUrl(String encrypted)
			throws InvalidKeyException, NoSuchAlgorithmException,
			BadPaddingException, IllegalBlockSizeException,
			NoSuchPaddingException {
		return CryptoUtils.decrypt(key, encrypted);
	}

	public int getId() {
		return id;
	}

	public void setId(int cId) {
		this.id = cId;
	}

	/**
	 * Looks each column up by name, so the cursor may come from the fixed projection or from
	 * SELECT *, as long as every column named here is present. Fields are set in order, so if
	 * decrypting the url throws, the id, name, description and three category ids are already
	 * assigned while the later fields keep their previous values.
	 */
	public void loadFromCursor(Cursor cursor) throws InvalidKeyException,
			NoSuchAlgorithmException, BadPaddingException,
			IllegalBlockSizeException, NoSuchPaddingException {
		int colId = cursor.getColumnIndex("_id");
		this.setId(cursor.getInt(colId));
		colId = cursor.getColumnIndex("name");
		this.setName(cursor.getString(colId));
		colId = cursor.getColumnIndex("description");
		this.setDescription(cursor.getString(colId));
		colId = cursor.getColumnIndex("country_id");
		this.setCountryId(cursor.getInt(colId));
		colId = cursor.getColumnIndex("category_id");
		this.setCategoryId(cursor.getInt(colId));
		colId = cursor.getColumnIndex("custom_category_id");
		this.setCustomCategoryId(cursor.getInt(colId));
		colId = cursor.getColumnIndex("url");
		String encrypted = cursor.getString(colId);
		this.setUrl(decryptUrl(encrypted));

		colId = cursor.getColumnIndex("website");
		this.setWebsite(cursor.getString(colId));
		colId = cursor.getColumnIndex("city");
		this.setCity(cursor.getString(colId));
		colId = cursor.getColumnIndex("speed");
		this.setSpeed(cursor.getString(colId));
		colId = cursor.getColumnIndex("player");
		this.setPlayer(cursor.getString(colId));
		colId = cursor.getColumnIndex("android_ok");
		this.setAndroidOk(cursor.getInt(colId));
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setCountryId(int country_id) {
		this.country_id = country_id;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public int getCountryId() {
		return country_id;
	}

	public void setCategoryId(int category_id) {
		this.category_id = category_id;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	/**
	 * Uses String.compareTo, which is case-sensitive, so "Zeta" sorts before "alpha". Both
	 * arguments must be Channel objects or the casts throw ClassCastException.
	 */
	@Override
	public int compare(Object object1, Object object2) {
		Channel c1 = (Channel) object1;
		Channel c2 = (Channel) object2;
		return c1.getName().compareTo(c2.getName());
	}

	public int getCustomCategoryId() {
		return custom_category_id;
	}

	public void setCustomCategoryId(int custom_category_id) {
		this.custom_category_id = custom_category_id;
	}

	public void setWebsite(String website) {
		this.website = website;
	}

	public String getUrl() {
		return url;
	}

	public void setAndroidOk(int android_ok) {
		this.androidOk = android_ok;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getWebsite() {
		return website;
	}

	public void setSpeed(String speed) {
		this.speed = speed;
	}

	public String getCity() {
		return city;
	}

	public void setPlayer(String player) {
		this.player = player;
	}

	public String getSpeed() {
		return speed;
	}

	/**
	 * Without "##" the whole url is the only entry, even when it is empty. Otherwise
	 * StringTokenizer treats each '#' as a delimiter on its own and drops empty pieces, so "a##b"
	 * gives [a, b] and "a##b#c" gives [a, b, c].
	 */
	public Vector<String> getUrlList() {
		Vector<String> result = new Vector<String>();
		if (this.url.indexOf("##") == -1) {
			result.addElement(url);
			return result;
		}

		StringTokenizer tknizer = new StringTokenizer(url, "##");
		while (tknizer.hasMoreTokens())
			result.addElement(tknizer.nextToken());

		return result;
	}

	@Override
	public String toString() {
		return String
				.format("Channel [id=%s, name=%s, description=%s, country_id=%s, category_id=%s, custom_category_id=%s, url=%s, website=%s, city=%s, speed=%s, player=%s, androidOk=%s]",
						id, name, description, country_id, category_id,
						custom_category_id, url, website, city, speed, player,
						androidOk);
	}

}
