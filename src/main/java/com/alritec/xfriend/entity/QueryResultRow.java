/*
 * Plain holder filled through setters. The company's phone and url can be read back for dialing
 * and opening, while logo only has a setter.
 */
package com.alritec.xfriend.entity;

import java.util.List;

/**
 * A company found by a search, with the friend paths that lead to its workers.
 */
public class QueryResultRow {

	private String orgnizer;

	private String phone;

	private String logo;

	private String url;

	/**
	 * Each path is one friend together with the workers of this company that the friend knows.
	 */
	private List<QueryResultPath> paths;

	public String getOrgnizer() {
		return orgnizer;
	}

	public void setOrgnizer(String orgnizer) {
		this.orgnizer = orgnizer;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public void setLogo(String logo) {
		this.logo = logo;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public List<QueryResultPath> getPaths() {
		return paths;
	}

	public void setPaths(List<QueryResultPath> paths) {
		this.paths = paths;
	}
}
