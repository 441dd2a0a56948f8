package com.bratelio.android.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.util.UUID;

/**
 * Entry point of the SDK: init() reads the device id and the app's settings (the manifest's
 * meta-data) and configures the rate module. Strings are kept in the SDK's preferences file.
 */
public class AppHelper {
	private static final String PREFERENCE_FILE_NAME = "bratelio_sdk";
	
	private static String deviceId = "";
	
	public static void init(Context context) {
		deviceId = getString(context, "devid", "");
		if (deviceId.equals("")) {
			deviceId = UUID.randomUUID().toString();
			putString(context, "devid", deviceId);
		}
		RateManager.getInstance().setConfig(getMetaData(context, "bratelio_rate_store"),
				getUrl(context), getMetaData(context, "bratelio_rate_ratio"));
	}
	
	public static String getDeviceId() {
		return deviceId;
	}
	
	public static String getUrl(Context context) {
		return getMetaData(context, "bratelio_report_url");
	}
	
	/**
	 * A setting of the app's manifest as text, "" when absent. Numbers come back as Integer.
	 */
	static String getMetaData(Context context, String key) {
		try {
			Bundle meta = context.getPackageManager().getApplicationInfo(context.getPackageName(),
					PackageManager.GET_META_DATA).metaData;
			Object val = meta == null ? null : meta.get(key);
			if (val != null) {
				return val.toString();
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return "";
	}
	
	private static SharedPreferences getSP(Context context) {
		return context.getSharedPreferences(PREFERENCE_FILE_NAME, Context.MODE_PRIVATE);
	}
	
	public static String getString(Context context, String key, String def) {
		return getSP(context).getString(key, def);
	}
	
	public static void putString(Context context, String key, String value) {
		getSP(context).edit().putString(key, value).commit();
	}
}
