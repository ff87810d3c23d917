package com.alritec.xfriend.entity;

import java.util.List;

/**
 * A friend of the user's and the workers of one company that the friend knows.
 */
public class QueryResultPath {

	private String friendName;

	private List<String> friendPhones;

	private List<QueryResultWorker> workers;

	public String getFriendName() {
		return friendName;
	}

	public void setFriendName(String friendName) {
		this.friendName = friendName;
	}

	public List<String> getFriendPhones() {
		return friendPhones;
	}

	public void setFriendPhones(List<String> friendPhones) {
		this.friendPhones = friendPhones;
	}

	public List<QueryResultWorker> getWorkers() {
		return workers;
	}

	public void setWorkers(List<QueryResultWorker> workers) {
		this.workers = workers;
	}
}
