package com.bratelio.android.core;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Reports the update message and sends the user to the app's own store page.
 */
class UpdateManager {
	private static UpdateManager instance;
	
	public static synchronized UpdateManager getInstance() {
		if (instance == null) {
			instance = new UpdateManager();
		}
		return instance;
	}
	
	public void showUpdate(Context context) {
		ReportParams reportParams = new ReportParams();
		reportParams.putParam("type", "showupdate");
		reportParams.send(context);
	}
	
	/**
	 * The store page is opened only when an activity resolves it.
	 */
	public void onUpdateClicked(Context context) {
		ReportParams reportParams = new ReportParams();
		reportParams.putParam("type", "clickupdate");
		reportParams.send(context);
		
		Intent in = new Intent();
		in.setAction(Intent.ACTION_VIEW);
		in.setData(Uri.parse("market://details?id=" + context.getPackageName()));
		if (context.getPackageManager().queryIntentActivities(in, 0).size() > 0) {
			context.startActivity(in);
		}
	}
}
