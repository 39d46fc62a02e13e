/*
 * Holds one country row: id, name, acronym and channel count, filled from a cursor by column name.
 * A new instance has id -1, empty strings and a count of zero until loadFromCursor runs.
 */
package com.calteto.laradiola;

import android.database.Cursor;

public class Country{
	int id;
	String name;
	String acronym;
	int channels_count;
	
	public Country() {
		id = -1;
		name ="";
		acronym = "";
		channels_count = 0;
	}
	
	public int getId() {
		return id;
	}

	public void setId(int cId) {
		this.id = cId;
	}

	/**
	 * Columns are found by name, so their order in the cursor does not matter. The cursor must
	 * already sit on a row, as the query methods ensure with moveToFirst or moveToNext.
	 */
	public void loadFromCursor(Cursor cursor) {
		int colId = cursor.getColumnIndex("_id");
		this.setId(cursor.getInt(colId));
		
		colId = cursor.getColumnIndex("name");
		this.setName(cursor.getString(colId));
	
		colId = cursor.getColumnIndex("acronym");
		this.setAcronym(cursor.getString(colId));
		
		colId = cursor.getColumnIndex("channels_count");
		this.setChannelsCount(cursor.getInt(colId));	
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setAcronym(String acronym) {
		this.acronym = acronym;
	}

	public void setChannelsCount(int channels_count) {
		this.channels_count = channels_count;
	}
	
	public String getAcronym() {
		return acronym;
	}
	
	public int getChannelsCount() {
		return channels_count;
	}

	@Override
	public String toString() {
		return String.format("Country [id=%s, name=%s, acronym=%s, channelscount=%s]", id, name, acronym, channels_count);
	}

}
