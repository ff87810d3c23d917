package com.alritec.xfriend.entity;

import java.io.Serializable;

/**
 * One banner of the home page; link is null when the banner opens nothing.
 */
public class AdPic implements Serializable {

	private static final long serialVersionUID = 1L;

	private String link;

	private String pic;

	private String text;

	public AdPic(String link, String pic, String text) {
		this.link = link;
		this.pic = pic;
		this.text = text;
	}

	public String getLink() {
		return link;
	}

	public String getPic() {
		return pic;
	}
}
