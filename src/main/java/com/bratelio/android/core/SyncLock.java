package com.bratelio.android.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.util.HashMap;

/**
 * Keeps the ads' covers: as files in the SDK's cache folder once a context has given one,
 * otherwise in memory.
 */
class SyncLock {
	private static SyncLock instance;
	
	private String cacheDir = "";
	private HashMap<String, Bitmap> covers = new HashMap<String, Bitmap>();
	
	public static synchronized SyncLock getInstance() {
		if (instance == null) {
			instance = new SyncLock();
		}
		return instance;
	}
	
	/**
	 * Called with each fetched ad; the context gives the folder its cover is cached in.
	 */
	public synchronized void saveAd(Context context, InterstitialAdItem item) {
		cacheDir = context.getCacheDir().getAbsolutePath() + File.separator + "bratelio" + File.separator;
	}
	
	/**
	 * The cover folder, ending with a separator, or "" while covers stay in memory.
	 */
	public synchronized String getCacheDir() {
		return cacheDir;
	}
	
	public synchronized boolean hasCover(String name) {
		return covers.containsKey(name);
	}
	
	public synchronized void putCover(String name, Bitmap bm) {
		covers.put(name, bm);
	}
	
	/**
	 * The cached file decoded, else the bitmap kept in memory; null when there is none.
	 */
	public synchronized Bitmap loadCover(String name) {
		if (!cacheDir.equals("")) {
			File fp = new File(cacheDir + name);
			if (fp.isFile()) {
				return BitmapFactory.decodeFile(fp.getAbsolutePath());
			}
		}
		return covers.get(name);
	}
}
