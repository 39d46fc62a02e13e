package com.calteto.laradiola;

/**
 * One row of the player's message list. Type 0 is a listener's message sent to a station, any
 * other type is an artist's message, shown with the artist's image.
 */
public class MessageItem {
	private int id;
	private long time;
	private int type;
	private String author;
	private String text;
	private int channelId;
	private String imageUrl;

	public MessageItem(int id, long time, int type, String author, String text, int channelId, String imageUrl) {
		this.id = id;
		this.time = time;
		this.type = type;
		this.author = author;
		this.text = text;
		this.channelId = channelId;
		this.imageUrl = imageUrl;
	}

	public int getId() {
		return id;
	}
	public int getType() {
		return type;
	}
	public String getAuthor() {
		return author;
	}
	/**
	 * The author of an artist message is the artist.
	 */
	public String getArtistName() {
		return author;
	}
	public String getText() {
		return text;
	}
	public int getChannelId() {
		return channelId;
	}
	public String getImageUrl() {
		return imageUrl;
	}
}
