/*
 * Holds a category's id, name and parent id. It is Serializable, so an ObjectOutputStream-based
 * store such as ACache can keep it.
 */
package com.alritec.xfriend.entity;

import java.io.Serializable;

public class Category implements Serializable {

	private static final long serialVersionUID = 1L;

	private int id;

	private String name;

	private int parentId;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * The parent id can be set but has no getter here.
	 */
	public void setParentId(int parentId) {
		this.parentId = parentId;
	}
}
