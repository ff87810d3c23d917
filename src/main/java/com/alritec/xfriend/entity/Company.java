/*
 * Plain holder filled through setters. Of its fields, only id, orgnizer and bind can be read back;
 * logo and url only have setters. It is not Serializable.
 */
package com.alritec.xfriend.entity;

/**
 * A company of the user's: accepted (bind) or still an invitation.
 */
public class Company {

	private int id;

	private String orgnizer;

	private String logo;

	private String url;

	private boolean bind;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getOrgnizer() {
		return orgnizer;
	}

	public void setOrgnizer(String orgnizer) {
		this.orgnizer = orgnizer;
	}

	public void setLogo(String logo) {
		this.logo = logo;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public boolean isBind() {
		return bind;
	}

	public void setBind(boolean bind) {
		this.bind = bind;
	}
}
