/*
 * Holds three item classes that carry plain data and pass their actions on to singleton managers:
 * GiftItem to GiftManager, UpdatemessageItem to UpdateManager, and RateItem to RateManager.
 * GiftItem and UpdatemessageItem keep only their own fields and read no other state, while
 * RateItem has no fields and every answer it gives comes from RateManager. The string fields start
 * out non-null, which is what the equals checks in GiftItem and UpdatemessageItem compare against.
 */
package com.bratelio.android.core;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;

import java.util.List;

/**
 * The item classes are non-static inner classes, so creating one needs a BrateLioClass instance.
 */
public class BrateLioClass {
	/**
	 * 礼品管理类
	 *
	 */
	public class GiftItem {
		private String id;
		private String type;
		private String picUrl;
		private String url;
		private String packageName;
		private String marketPackage;
		private String picName;
		private String version;
		private String name;
		
		/**
		 * Every field starts as "" so that click and setJumpInfo can call equals on a new item
		 * without a null check.
		 */
		public GiftItem() {
			id = "";
			type = "";
			picUrl = "";
			url = "";
			packageName = "";
			marketPackage = "";
			picName = "";
			version = "";
			name = "";
		}
		
		/**
		 * Opens url with an ACTION_VIEW intent, limited to marketPackage when one was found; an
		 * empty url makes the whole call do nothing. The click is recorded before checking whether
		 * any activity can handle the intent, so it counts even when nothing is started.
		 */
		public void click(Context context) {
			if (!url.equals("")) {
				Intent in = new Intent();
				in.setAction(Intent.ACTION_VIEW);
				in.setData(Uri.parse(url));
				if (!marketPackage.equals("")) {
					in.setPackage(marketPackage);
				}
				
				GiftManager.getInstance().recordClick(context, id);
				
				// The activity is started only when queryIntentActivities returns a match, so a
				// URI or package that nothing handles leads to no startActivity call instead of an
				// ActivityNotFoundException.
				List<ResolveInfo> activities = context.getPackageManager().queryIntentActivities(in, 0);
				if (activities.size() > 0) {
					context.startActivity(in);
				}
			}
		}
		
		/**
		 * 获取礼品的图片数据
		 */
		public Bitmap getIconBitmap() {
			return GiftManager.getInstance().loadIcon(picName);
		}
		
		public String getId() {
			return id;
		}
		
		public String getMarketPackage() {
			return marketPackage;
		}
		
		/**
		 * 获取礼品标识/名称
		 */
		public String getName() {
			return name;
		}
		
		public String getPackageName() {
			return packageName;
		}
		
		public String getPicName() {
			return picName;
		}
		
		public String getPicUrl() {
			return picUrl;
		}
		
		public String getType() {
			return type;
		}
		
		public String getUrl() {
			return url;
		}
		
		public String getVersion() {
			return version;
		}
		
		/**
		 * 检测礼物是否点击过
		 */
		public boolean isClick() {
			// The clicked state lives in GiftManager under this item's id, so items that share an
			// id report the same answer.
			return GiftManager.getInstance().isClicked(id);
		}
		
		public void setAppVersion(String val) {
			version = val;
		}
		
		public void setId(String val) {
			id = val;
		}
		
		public void setJumpInfo(Context context, String jumpInfo) {
			if (!jumpInfo.equals("")) {
				String[] arr = jumpInfo.split("\\|");
				if (arr.length == 2) {
					url = arr[1];
					
					String[] pkgs = arr[0].split(",");
					String pkg = "";
					for (int i=0; i<pkgs.length; i++) {
						// getLaunchIntentForPackage returns null for a package that is not
						// installed or has no launcher activity, so only a launchable package is
						// kept.
						Intent in = context.getPackageManager().getLaunchIntentForPackage(pkgs[i]);
						if (in != null) {
							pkg = pkgs[i];
							break;
						}
					}
					marketPackage = pkg;
				}
			}
		}

		public void setName(String val) {
			name = val;
		}
		
		public void setPackageName(String val) {
			packageName = val;
		}
		
		public void setPicName(String val) {
			picName = val;
		}
		
		public void setPicUrl(String val) {
			picUrl = val;
		}
		
		public void setType(String val) {
			type = val;
		}
		
		/**
		 * Uses none of this item's fields; GiftManager decides what to show.
		 */
		public void showGift(Context context) {
			GiftManager.getInstance().showGift(context);
		}
	}
	
	/**
	 * app版本更新信息管理类
	 *
	 */
	public class UpdatemessageItem {
		private String title;
		private String desc;
		private String updateType;
		
		/**
		 * updateType starts as "no", the same value that setUpdateType stores for empty input.
		 */
		public UpdatemessageItem() {
			title = "";
			desc = "";
			updateType = "no";
		}
		
		/**
		 * 用户点击更新按钮时调用
		 * @param context
		 */
		public void clickUpdateButton(Context context) {
			UpdateManager.getInstance().onUpdateClicked(context);
		}
		
		public String getDesc() {
			return desc;
		}
		
		public String getTitle() {
			return title;
		}
		
		/**
		 * 获取版本的更新类别，未设置时为no
		 */
		public String getUpdateType() {
			return updateType;
		}
		
		public void setDesc(String val) {
			desc = val;
		}
		
		public void setTitle(String val) {
			title = val;
		}
		
		public void setUpdateType(String val) {
			// Empty input is stored as "no", so getUpdateType never returns ""; for example
			// setUpdateType("") gives "no", and setUpdateType("x") keeps "x".
			updateType = val.equals("") ? "no" : val;
		}
		
		/**
		 * 显示app的更新信息
		 * @param context
		 */
		public void showUpdateMessage(Context context) {
			UpdateManager.getInstance().showUpdate(context);
		}
	}
	
	/**
	 * 评分模块
	 *
	 */
	public class RateItem {
		/**
		 * 点击了评分按钮时调用，storeInfo为跳转商店信息
		 * @param context
		 */
		public void clickRateButton(Context context, String storeInfo) {
			RateManager.getInstance().openStoreRate(context, storeInfo);
		}
		
		public boolean hasClickRate(Context context) {
			return RateManager.getInstance().isRated(context);
		}
		
		/**
		 * 判断评分功能是否初始化
		 */
		public boolean hasRate() {
			return RateManager.getInstance().isConfigured();
		}
		
		/**
		 * 检查当前是否满足符合弹框条件
		 * @param context
		 */
		public boolean isTimeToShow(Context context) {
			// A true answer has a side effect: reportRateShown runs before returning, so each true
			// result is counted as one display and callers should ask only when they are about to
			// show the dialog.
			if (RateManager.getInstance().shouldShowRate(context)) {
				RateManager.getInstance().reportRateShown(context);
				return true;
			} else {
				return false;
			}
		}
	}
}
