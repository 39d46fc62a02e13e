/*
 * Serializable holder for a message whose eight string fields all start empty rather than null.
 */
package com.calteto.laradiola;

import java.io.Serializable;

public class Message2 implements Serializable {
	private String id;
	private String title;
	private String text;
	private String author;
	private String subtitle;
	private String details;
	private String link;
	private String image;
	
	public Message2() {
		id = "";
		title = "";
		text = "";
		author = "";
		subtitle = "";
		details = "";
		link = "";
		image = "";
	}
	
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}	
	public String getAuthor() {
		return author;
	}
	public void setAuthor(String author) {
		this.author = author;
	}
	public String getDetails() {
		return details;
	}
	public void setDetails(String details) {
		this.details = details;
	}
	public String getLink() {
		return link;
	}
	public void setLink(String link) {
		this.link = link;
	}
	public void setImage(String image) {
		this.image = image;
	}	
	/**
	 * Returns the value stored by setImage.
	 */
	public String getImageUrl() {
		return image;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	/**
	 * Returns details, the same field getDetails returns; there is no separate description field.
	 */
	public String getDescription() {
		return details;
	}
}
