/*
 * Holds one training row as read from the database, including its total time in the form
 * Utils.formatTime accepts, its calorie count and its last-used time, which the comparators and
 * the list adapter use. The downloaded flag and lastUsed are fixed by the constructor. Ids, name,
 * total and kcal can be changed through setters. The string helpers build the bracketed time and
 * the "kcal" text used for display.
 */
package sk.dorvaro.newintervaltimerad1.db;

import sk.dorvaro.newintervaltimerad1.helper.Utils;

public class DBTraining {

	private long id;

	private long webId;

	private String name;

	private long userId;

	private boolean isDownloaded;

	private int total;

	private int kcal;

	private long lastUsed;

	public DBTraining(long id, long webId, String name, long userId,
			boolean isDownloaded, int total, int kcal, long lastUsed) {
		this.id = id;
		this.webId = webId;
		this.name = name;
		this.userId = userId;
		this.isDownloaded = isDownloaded;
		this.total = total;
		this.kcal = kcal;
		this.lastUsed = lastUsed;
	}

	public long getId() {
		return id;
	}

	public long getWebId() {
		return webId;
	}

	public String getName() {
		return name;
	}

	public long getUserId() {
		return userId;
	}

	public boolean isDownloaded() {
		return isDownloaded;
	}

	public int getTotal() {
		return total;
	}

	public int getKcal() {
		return kcal;
	}

	public void setWebId(long webId) {
		this.webId = webId;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setTotal(int total) {
		this.total = total;
	}

	public void setKcal(int kcal) {
		this.kcal = kcal;
	}

	@Override
	public String toString() {
		return "DBTraining{id=" + id + ", webId=" + webId + ", name='" + name
				+ "', userId=" + userId + ", isDownloaded=" + isDownloaded
				+ ", total=" + total + ", kcal=" + kcal + "}";
	}

	public String getKcalsAsString() {
		return kcal + " kcal";
	}

	public String getTotalAsString() {
		return "[" + Utils.formatTime(total) + "]";
	}

	public long getLastUsed() {
		return lastUsed;
	}

	public void setId(long id) {
		this.id = id;
	}

	public void setUserId(long id) {
		this.userId = id;
	}

}
