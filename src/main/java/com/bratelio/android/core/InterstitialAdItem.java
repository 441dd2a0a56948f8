/*
 * Holds the data of one interstitial ad and its status, and tells a single StatusListener about
 * each setStatus call on whichever thread makes it. parseJumpInfo fills clickUrl and launchPackage
 * from a "packages|url" string, and the start and end times are parsed from decimal strings.
 */
package com.bratelio.android.core;

import android.content.Context;
import android.content.Intent;

class InterstitialAdItem {
	private String id;
	private String title;
	
	private String imageUrl;
	private String clickUrl;
	
	private String position;
	private String launchPackage;
	private String coverName;
	private String orientation;
	private int status;//1 load 2 ready 3 match 6 fail 5 installed 4 showed 8 click  
	private String trackingInfo;
	private long startTime;
	private long endTime;
	
	public interface StatusListener {
		void onChange(int status);
	}
	
	private StatusListener statusListener;
	
	/**
	 * A new item starts as LOADING with orientation "portrait" and empty strings, so the equals
	 * checks in BratelioInterstitialAd never see null on a new item.
	 */
	public InterstitialAdItem() {
		id = "";
		title = "";
		imageUrl = "";
		clickUrl = "";
		position = "";
		launchPackage = "";
		coverName = "";
		orientation = "portrait";
		status = BratelioInterstitialAd.INTERSTITIAL_LOADING;
		trackingInfo = "";
		startTime = 0;
		endTime = 0;
		statusListener = null;
	}
	
	public String getId() {
		return id;
	}
	
	/**
	 * The listener runs on every call, even when the value does not change, and on the calling
	 * thread; BratelioInterstitialAd's handler is what moves the callbacks onto its own thread.
	 */
	public void setStatus(int s) {
		status = s;
		if (statusListener != null) {
			statusListener.onChange(status);
		}
	}
	
	public void parseJumpInfo(Context context, String jumpInfo) {
		if (!jumpInfo.equals("")) {
			String[] arr = jumpInfo.split("\\|");
			if (arr.length == 2) {
				clickUrl = arr[1];
				
				String[] pkgs = arr[0].split(",");
				String pkg = "";
				for (int i=0; i<pkgs.length; i++) {
					Intent in = context.getPackageManager().getLaunchIntentForPackage(pkgs[i]);
					if (in != null) {
						pkg = pkgs[i];
						break;
					}
				}
				launchPackage = pkg;
			}
		}
	}
	
	public void setStatusListener(StatusListener listener) {
		statusListener = listener;
	}

	public void setId(String resId) {
		id = resId;
	}
	
	public String getImageUrl() {
		return imageUrl;
	}
	
	public void setTitle(String t) {
		title = t;
	}
	
	public String getClickUrl() {
		return clickUrl;
	}

	public void setImageUrl(String imgUrl) {
		imageUrl = imgUrl;
	}
	
	public String getPosition() {
		return position;
	}

	public void setPosition(String pos) {
		position = pos;
	}

	public String getLaunchPackage() {
		return launchPackage;
	}

	public void setCoverName(String cn) {
		coverName = cn;
	}
	
	public String getCoverName() {
		return coverName;
	}

	public void setOrientation(String ori) {
		orientation = ori;
	}
	
	public String getOrientation() {
		return orientation;
	}

	public void setTrackingInfo(String val) {
		trackingInfo = val;
	}

	public int getStatus() {
		return status;
	}
	
	/**
	 * Parses base 10, so "1700" gives 1700, while an empty or non-numeric string throws
	 * NumberFormatException to the caller.
	 */
	public void setStartTime(String val) {
		startTime = Long.parseLong(val, 10);
	}
	
	public String getTrackingInfo() {
		return trackingInfo;
	}
	
	public void setEndTime(String val) {
		endTime = Long.parseLong(val, 10);
	}
	
	public long getStartTime() {
		return startTime;
	}
	
	public long getEndTime() {
		return endTime;
	}
}
