/*
 * Hot category for the home page with id, name, picture and level, all set once in the
 * constructor. With no setters, a changed copy means building a new instance, as HomeTest does
 * when it renames the cached ones.
 */
package com.alritec.xfriend.entity;

import java.io.Serializable;

public class HotCategory implements Serializable {

	private static final long serialVersionUID = 1L;

	private int id;

	private String name;

	private String pic;

	private int level;

	public HotCategory(int id, String name, String pic, int level) {
		this.id = id;
		this.name = name;
		this.pic = pic;
		this.level = level;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getPic() {
		return pic;
	}

	public int getLevel() {
		return level;
	}
}
