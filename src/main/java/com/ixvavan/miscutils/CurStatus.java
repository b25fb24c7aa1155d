/*
 * Holds status flags, a notification id and download progress values in one lazily created shared
 * instance, read and written through plain getters and setters.
 */
package com.ixvavan.miscutils;

import android.content.Context;

public class CurStatus {
	private final String TAG = "CurStatus";
	private static CurStatus instance = null;
	private boolean mUpgradeNotified = false;
	private boolean mSwDling = false;
	private boolean mDmDling = false;
	private boolean mQuitApp = false;
	private int mMaxNotifId = 0;
	private int mDmDlPercent = 0;
	private String mDmDlMkt = "";
	private String mDmDlDate = "";
	private String mDmDlPath = "";
	
	public CurStatus(Context context) {
	}
	
	/**
	 * Creates the instance on the first call and returns that same object afterwards; the context
	 * is not stored, so any context works.
	 */
	public static CurStatus getInstance(Context context) {
		if (instance == null) {
			instance = new CurStatus(context);
		}
		return instance;
	}
	
	public boolean getUpgradeNotified() {
		return mUpgradeNotified;
	}
	
	public void setUpgradeNotified(boolean notified) {
		mUpgradeNotified = notified;
	}
	
	public boolean getSwDling() {
		return mSwDling;
	}
	
	public void setSwDling(boolean isDling) {
		mSwDling = isDling;
	}
	
	public boolean getQuitApp() {
		return mQuitApp;
	}
	
	public void setQuitApp(boolean quit) {
		mQuitApp = quit;
	}
	
	/**
	 * Keeps only the largest id seen: adding 3, 7, then 5 leaves 7; ids at or below the current
	 * value, including the initial 0, change nothing.
	 */
	public void addNotifId(int id) {
		if (id > mMaxNotifId) {
			mMaxNotifId = id;
		}
	}
	
	public int getMaxNotifId() {
		return mMaxNotifId;
	}
	
	public void setDmDling(boolean isDling) {
		mDmDling = isDling;
	}
	
	public boolean getDmDling() {
		return mDmDling;
	}
	
	public void setDmDlMkt(String markets) {
		mDmDlMkt = markets;
	}
	
	public String getDmDlMkt() {
		return mDmDlMkt;
	}
	
	public void setDmDlDate(String updateDate) {
		mDmDlDate = updateDate;
	}
	
	public String getDmDlDate() {
		return mDmDlDate;
	}
	
	public void setDmDlPercent(int percent) {
		mDmDlPercent = percent;
	}
	
	public int getDmDlPercent() {
		return mDmDlPercent;
	}
	
	public String getDmDlPath() {
		return mDmDlPath;
	}
	
	public void setDmDlPath(String path) {
		mDmDlPath = path;
	}
}
