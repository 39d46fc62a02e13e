package com.calteto.laradiola;

/**
 * An artist as the look-up server describes it. Every field starts as an empty string; the
 * description is HTML text.
 */
public class ArtistInfo {
	String name = "";
	String imageUrl = "";
	String description = "";

	public String getName() {
		return name;
	}
	public String getImageUrl() {
		return imageUrl;
	}
	public String getDescription() {
		return description;
	}
}
