package com.bratelio.android.core;

import android.content.Context;
import android.graphics.Bitmap;

import java.util.HashSet;

/**
 * Tracks which gifts were clicked in this process and reports gift views and clicks.
 */
class GiftManager {
	private static GiftManager instance;
	
	private HashSet<String> clicked = new HashSet<String>();
	
	public static synchronized GiftManager getInstance() {
		if (instance == null) {
			instance = new GiftManager();
		}
		return instance;
	}
	
	public void recordClick(Context context, String id) {
		clicked.add(id);
		ReportParams reportParams = new ReportParams();
		reportParams.putParam("type", "clickgift");
		reportParams.putParam("id", id);
		reportParams.send(context);
	}
	
	public boolean isClicked(String id) {
		return clicked.contains(id);
	}
	
	/**
	 * The gift's icon from the cover store, null when absent.
	 */
	public Bitmap loadIcon(String picName) {
		return SyncLock.getInstance().loadCover(picName);
	}
	
	public void showGift(Context context) {
		ReportParams reportParams = new ReportParams();
		reportParams.putParam("type", "showgift");
		reportParams.send(context);
	}
}
