/*
 * Static getters for the request fields. The channel comes from manifest meta-data through
 * AppHelper, the version name from the package manager, and the language and country from the
 * current locale; the platform is a fixed string.
 */
package com.bratelio.android.core;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * The device and app fields sent with every request to the ad server.
 */
class DeviceInfo {
	public static String getChannel(Context context) {
		return AppHelper.getMetaData(context, "bratelio_channel");
	}
	
	public static String getPlatform(Context context) {
		return "android";
	}
	
	public static String getVersion(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// An unknown package gives "", like the empty default of getMetaData.
			return "";
		}
	}
	
	public static String getLanguage(Context context) {
		return context.getResources().getConfiguration().locale.getLanguage();
	}
	
	public static String getRegion(Context context) {
		return context.getResources().getConfiguration().locale.getCountry();
	}
}
