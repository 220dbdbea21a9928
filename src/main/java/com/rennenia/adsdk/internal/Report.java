/*
 * Value for one logged ad action, as saved to and read from the reports table. Only the action can
 * change after construction.
 */
package com.rennenia.adsdk.internal;

public class Report {

	//-1 until the report is stored
	private long id;
	private String viewId;
	private int adid;
	private String action;
	private long time;

	public Report(long id, String viewId, int adid, String action, long time) {
		this.id = id;
		this.viewId = viewId;
		this.adid = adid;
		this.action = action;
		this.time = time;
	}

	public long getId() { return id; }

	public String getViewId() { return viewId; }

	public int getAdid() { return adid; }

	public String getAction() { return action; }

	public void setAction(String action) { this.action = action; }

	public long getTime() { return time; }
}
