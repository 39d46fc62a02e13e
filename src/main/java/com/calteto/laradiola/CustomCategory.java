/*
 * Holds one custom category row, with its parent category id and channel count, loaded from a
 * cursor by column name. New instances start with id -1, category_id -1, an empty name and a count
 * of zero.
 */
package com.calteto.laradiola;

import android.database.Cursor;

//Class is used for custom categories only
//Columns: _id, category_id, name, channels_count

public class CustomCategory {
	int id;
	int category_id;
	String name;
	int channels_count;

	public CustomCategory() {
		id = -1;
		category_id = -1;
		name = "";
		channels_count = 0;
	}

	public int getId() {
		return id;
	}

	public void setId(int cId) {
		this.id = cId;
	}

	/**
	 * Each column is looked up by name, so the projection's order does not matter. Every named
	 * column must be in the cursor, and the cursor must already be positioned on a row.
	 */
	public void loadFromCursor(Cursor cursor) {
		
		int colId = cursor.getColumnIndex("_id");
		this.setId(cursor.getInt(colId));

		colId = cursor.getColumnIndex("name");
		this.setName(cursor.getString(colId));
		colId = cursor.getColumnIndex("category_id");
		this.setCategoryId(cursor.getInt(colId));
		colId = cursor.getColumnIndex("channels_count");
		this.setChannelsCount(cursor.getInt(colId));
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setCategoryId(int category_id) {
		this.category_id = category_id;
	}

	public int getChannelsCount() {
		return channels_count;
	}

	public void setChannelsCount(int count) {
		this.channels_count = count;
	}

	@Override
	public String toString() {
		return String.format("CustomCategory [id=%s, category_id=%s, name=%s, channels_count=%s]", 
				id, category_id, name, channels_count);
	}
}
