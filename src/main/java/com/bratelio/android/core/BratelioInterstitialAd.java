/*
 * Loads one full-screen ad in the background and reports its life cycle to an AdListener. load
 * clears the current item and starts a thread that posts device and screen parameters to the ad
 * server, parses the XML reply into an InterstitialAdItem, saves it through SyncLock, and fetches
 * its cover image into a cache directory or into SyncLock's memory store. Each status change on
 * the item passes through its StatusListener, which posts a message code to the handler, and the
 * handler calls the matching AdListener method. The app then calls openAd, clickAd and closeAd,
 * which change the status and send tracking reports. adItem is the state that the worker thread
 * and the caller's thread share.
 */
package com.bratelio.android.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;

/**
 * 
 * 全屏广告位，依赖到AppHelper;HttpPoster;InterstitialAdItem;
 * SyncLock;AdXmlHandler;ReportParams;DeviceInfo;
 *
 */
public class BratelioInterstitialAd {
	public static final int INTERSTITIAL_LOADING = 1;
	public static final int INTERSTITIAL_READY = 2;
	public static final int INTERSTITIAL_MATCHING = 3;
	public static final int INTERSTITIAL_SHOWED = 4;
	public static final int INTERSTITIAL_INSTALLED = 5;
	public static final int INTERSTITIAL_FAILED = 6;
	public static final int INTERSTITIAL_OPENED = 7;
	public static final int INTERSTITIAL_CLICKED = 8;
	public static final int INTERSTITIAL_CLOSED = 9;
	
	private Context context;
	
	private AdListener adListener;
	
	private InterstitialAdItem adItem;
	
	// 消息码：1-loaded 2-opened 3-clicked 4-closed 5-failed(0) 6-failed(1)
	private Handler handler = new Handler() {
		// The Handler is built without a Looper, so these callbacks run on the thread that created
		// this object. Every case checks adListener, because setListener may never be called or
		// may be given null.
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				if (adListener != null) {
					adListener.onAdLoaded();
				}
				break;
			case 2:
				if (adListener != null) {
					adListener.onAdOpened();
				}
				break;
			case 3:
				if (adListener != null) {
					adListener.onAdClicked();
				}
				break;
			case 4:
				if (adListener != null) {
					adListener.onAdClosed();
				}
				break;
			case 5:
				if (adListener != null) {
					adListener.onAdFailedToLoad(0);
				}
				break;
			case 6:
				if (adListener != null) {
					adListener.onAdFailedToLoad(1);
				}
				break;
			}
		}
	};
	
	/**
	 * Runs on the thread started by load and blocks on the network and on the image download that
	 * loadImage performs.
	 */
	private void fetchAd(Context con) {
		try {
			HttpPoster poster = new HttpPoster();
			
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("ch", DeviceInfo.getChannel(con));
			params.put("p", DeviceInfo.getPlatform(con));
			params.put("v", DeviceInfo.getVersion(con));
			params.put("hl", DeviceInfo.getLanguage(con));
			params.put("re", DeviceInfo.getRegion(con));
			params.put("sdk", "1.0.6");
			params.put("devid", AppHelper.getDeviceId());
			params.put("osapi", Build.VERSION.SDK_INT+"");
			params.put("timezone", TimeZone.getDefault().getDisplayName(false, TimeZone.SHORT));
			// con must be an Activity; any other Context throws ClassCastException, which the
			// catch below turns into FAILED when an item exists.
			if (((Activity)con).getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				params.put("screen", "landscape");
			} else {
				params.put("screen", "portrait");
			}
			
			poster.reset();
			// The two timestamps bracket the blocking post so that the report below can carry the
			// request duration.
			poster.startTime = System.currentTimeMillis();
			String response = poster.post("https://api.adserver.example/h5.php", params);
			poster.endTime = System.currentTimeMillis();
			
			if (response.equals("") || !parseAdResponse(con, response)) {
				if (adItem != null) {
					adItem.setStatus(INTERSTITIAL_FAILED);
				}
			}else{
				if (adItem != null) {
					// An item whose status is already INSTALLED after parsing is marked failed;
					// any other item is saved and its image loaded on this same thread.
					if (adItem.getStatus() != INTERSTITIAL_INSTALLED) {
						SyncLock.getInstance().saveAd(con, adItem);
						loadImage();
					} else {
						adItem.setStatus(INTERSTITIAL_FAILED);
					}
				}
			}
			
			// The report goes out whether the fetch succeeded or not. For example, a start of 1000
			// and an end of 1250 send "250", while an end earlier than the start sends "0".
			ReportParams reportParams = new ReportParams();
			reportParams.putParam("type", "initinterstitialad");
			reportParams.putParam("code", poster.statusCode+"");
			reportParams.putParam("time", poster.endTime >= poster.startTime ? (poster.endTime-poster.startTime)+"" : "0");
			reportParams.send(con);
		} catch (Exception e) {
			e.printStackTrace();
			if (adItem != null) {
				adItem.setStatus(INTERSTITIAL_FAILED);
			}
		}
	}
	
	/**
	 * Returns true only when the XML parses and a listener has been attached to the new item. The
	 * listener turns READY into 1, OPENED into 2, CLICKED into 3, CLOSED into 4 and FAILED into 5;
	 * LOADING, MATCHING, SHOWED and INSTALLED post nothing. The listener is attached after
	 * parsing, so status changes made while parsing never reach the app.
	 */
	private boolean parseAdResponse(Context con, String xml) {
		boolean success = false;
		if (!xml.equals("")) {
			StringReader sr = new StringReader(xml);
			InputSource is = new InputSource(sr);
			try {
				SAXParserFactory factory = SAXParserFactory.newInstance();
				try {
					// Turning off external general and parameter entities keeps the parser from
					// resolving entity references to outside resources while it reads the server
					// reply.
					factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
					factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				} catch (Exception ignored) {
					// the parser does not support these features
				}
				SAXParser parser = factory.newSAXParser();
				
				AdXmlHandler xmlHandler = new AdXmlHandler(con);
				parser.parse(is, xmlHandler);
				
				adItem = xmlHandler.getAdItem();
				adItem.setStatusListener(new InterstitialAdItem.StatusListener() {
					@Override
					public void onChange(int status) {
						switch (status) {
						case INTERSTITIAL_READY:
							handler.sendEmptyMessage(1);
							break;
						case INTERSTITIAL_CLICKED:
							handler.sendEmptyMessage(3);
							break;
						case INTERSTITIAL_OPENED:
							handler.sendEmptyMessage(2);
							break;
						case INTERSTITIAL_CLOSED:
							handler.sendEmptyMessage(4);
							break;
						case INTERSTITIAL_FAILED:
							handler.sendEmptyMessage(5);
							break;
						}
					}
				});
				success = true;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return success;
	}
	
	/**
	 * The stored Context serves clickAd, openAd and the fetch that load starts; for that fetch it
	 * must be an Activity.
	 */
	public BratelioInterstitialAd(Context con) {
		context = con;
		adListener = null;
	}
	
	/**
	 * Needs an item with a non-empty click URL. The intent is started only when an activity
	 * resolves it, but the CLICKED status, and so onAdClicked, together with the click report
	 * happen either way.
	 */
	public void clickAd() {
		if (adItem != null && !adItem.getClickUrl().equals("")) {
			Intent in = new Intent();
			in.setAction(Intent.ACTION_VIEW);
			in.setData(Uri.parse(adItem.getClickUrl()));
			if (!adItem.getLaunchPackage().equals("")) {
				in.setPackage(adItem.getLaunchPackage());
			}
			
			List<ResolveInfo> activities = context.getPackageManager().queryIntentActivities(in, 0);       
			if (activities.size() >0) {
				context.startActivity(in);
			}
			
			adItem.setStatus(INTERSTITIAL_CLICKED);
			clickTJ(context);
		}
	}
	
	/**
	 * The report goes to the target held in the item's tracking info and carries the item id.
	 */
	public void clickTJ(Context con) {
		if (adItem != null) {
			ReportParams reportParams = new ReportParams();
			reportParams.putParam("type", "clickinterstitial");
			reportParams.putParam("id", adItem.getId());
			reportParams.sendTo(con, adItem.getTrackingInfo());
		}
	}
	
	/**
	 * CLOSED becomes message 4, which calls onAdClosed.
	 */
	public void closeAd() {
		if (adItem != null) {
			adItem.setStatus(INTERSTITIAL_CLOSED);
		}
	}
	
	/**
	 * Returns null when no item exists; otherwise SyncLock looks up the cover by the item's cover
	 * name.
	 */
	public Bitmap getCoverBitmap() {
		Bitmap bm = null;
		if (adItem != null) {
			bm = SyncLock.getInstance().loadCover(adItem.getCoverName());
		}
		return bm;
	}
	
	/**
	 * Falls back to "portrait" when no item exists, the same default a new item starts with.
	 */
	public String getScreenOrientation() {
		String ori;
		if (adItem == null) {
			ori = "portrait";
		} else {
			ori = adItem.getOrientation();
		}
		return ori;
	}
	
	/**
	 * 获取当前全屏的加载状态，等同ready状态
	 */
	public boolean isLoaded() {
		// Only READY counts, so this stays false from load or onDestroy until the cover image has
		// been stored.
		boolean loaded = false;
		if (adItem != null && adItem.getStatus() == INTERSTITIAL_READY) {
			loaded = true;
		}
		return loaded;
	}
	
	/**
	 * 加载广告素材，异步加载
	 */
	public void load() {
		// Clearing adItem before the thread starts makes isLoaded, getCoverBitmap and the other
		// calls see no item while the fetch runs.
		adItem = null;
		new Thread() {
			public void run() {
				try {
					fetchAd(context);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}
	
	/**
	 * Chooses where to store the cover by SyncLock's cache directory: a non-empty path stores it
	 * as a file, an empty one in SyncLock's memory store. Either way a stored cover sets READY,
	 * and a null decode or any exception sets FAILED. The file path is cdir plus coverName with no
	 * separator added, for example "/c/" and "a.png" give "/c/a.png".
	 */
	public void loadImage() {
		String cdir = SyncLock.getInstance().getCacheDir();
		if (!cdir.equals("")) {
			try {
				File fp = new File(cdir);
				if (!fp.exists()) {
					fp.mkdirs();
				}
				fp = new File(cdir+adItem.getCoverName());
				// A file with length zero counts as missing and is downloaded again.
				if (fp.exists() && fp.length() > 0) {
					if (adItem != null) {
						adItem.setStatus(INTERSTITIAL_READY);
					}
				} else {
					InputStream is = new URL(adItem.getImageUrl()).openStream();
					Bitmap bmap = BitmapFactory.decodeStream(is);
					is.close();
					if (bmap != null) {
						BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(fp));
						// PNG is lossless, so the quality argument of 100 has no effect.
						bmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
						bos.flush();
						bos.close();
						// The bitmap is recycled once written, because on this path getCoverBitmap
						// reads the cover back through SyncLock.
						bmap.recycle();

						System.gc();
						
						if (adItem != null) {
							adItem.setStatus(INTERSTITIAL_READY);
						}
					} else {
						if (adItem != null) {
							adItem.setStatus(INTERSTITIAL_FAILED);
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				if (adItem != null) {
					adItem.setStatus(INTERSTITIAL_FAILED);
				}
			}
		} else {
			try {
				// Memory path: a cover that is already stored under the same name is reused
				// without downloading.
				if (!SyncLock.getInstance().hasCover(adItem.getCoverName())) {
					InputStream is = new URL(adItem.getImageUrl()).openStream();
					Bitmap bmap = BitmapFactory.decodeStream(is);
					is.close();
					if (bmap != null) {
						SyncLock.getInstance().putCover(adItem.getCoverName(), bmap);
						if (adItem != null) {
							adItem.setStatus(INTERSTITIAL_READY);
						}
					} else {
						if (adItem != null) {
							adItem.setStatus(INTERSTITIAL_FAILED);
						}
					}
				} else {
					if (adItem != null) {
						adItem.setStatus(INTERSTITIAL_READY);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				if (adItem != null) {
					adItem.setStatus(INTERSTITIAL_FAILED);
				}
			}
		}
	}
	
	/**
	 * After this call, openAd, clickAd and closeAd do nothing and isLoaded returns false until an
	 * item is set again.
	 */
	public void onDestroy() {
		adItem = null;
	}
	
	/**
	 * OPENED becomes message 2, which calls onAdOpened, and then the show report is sent.
	 */
	public void openAd() {
		if (adItem != null) {
			adItem.setStatus(INTERSTITIAL_OPENED);
			openTJ(context);
		}
	}
	
	public void openTJ(Context con) {
		if (adItem != null) {
			ReportParams reportParams = new ReportParams();
			reportParams.putParam("type", "showinterstitial");
			reportParams.putParam("id", adItem.getId());
			reportParams.sendTo(con, adItem.getTrackingInfo());
		}
	}

	/**
	 * Logs under the tag "interstitial"; the OPENED, CLICKED and CLOSED statuses log nothing.
	 */
	public void printstatus() {
		if (adItem != null) {
			if (adItem.getStatus() == INTERSTITIAL_READY) {
				Log.i("interstitial", "ready");
			} else if (adItem.getStatus() == INTERSTITIAL_MATCHING) {
				Log.i("interstitial", "matching");
			} else if (adItem.getStatus() == INTERSTITIAL_FAILED) {
				Log.i("interstitial", "failed");
			}else if (adItem.getStatus() == INTERSTITIAL_INSTALLED) {
				Log.i("interstitial", "installed");
			} else if (adItem.getStatus() == INTERSTITIAL_SHOWED) {
				Log.i("interstitial", "showed");
			} else if (adItem.getStatus() == INTERSTITIAL_LOADING) {
				Log.i("interstitial", "loading");
			}
		}else {
			Log.i("interstitial", "null");
		}
	}
	
	/**
	 * The handler reads adListener when each message arrives, so a listener set after load still
	 * receives later callbacks.
	 */
	public void setListener(AdListener listener) {
		adListener = listener;
	}
	
	/**
	 * 回调
	 *
	 */
	public interface AdListener {
		void onAdClicked();
		
		void onAdClosed();
		
		void onAdFailedToLoad(int code);
		
		void onAdLoaded();
		
		void onAdOpened();
	}
}
