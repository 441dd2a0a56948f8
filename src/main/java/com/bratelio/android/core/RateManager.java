/*
 * Decides whether to show a rating prompt and sends the user to a store page when they rate.
 * shouldShowRate can only return true after setConfig has given non-empty store info. It shows the
 * prompt at most once per instance until reset, and never after a click is stored in preferences.
 * openStoreRate reports the click to the endpoint, opens the store URL and records the click, so
 * isRated then returns true.
 */
package com.bratelio.android.core;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

class RateManager {
    private String endpoint;
    private String storeInfo;// format: package1,package2|storeUrl

    public static volatile RateManager instance = null;
    private boolean rateShown;
    private String rateRatio;

    private RateManager() {
    }

    /**
     * Double-checked locking on the volatile field creates one shared instance even when threads
     * race on the first call.
     */
    public static RateManager getInstance() {
        if (instance == null) {
            synchronized (SyncLock.class) {
                if (instance == null) {
                    instance = new RateManager();
                }
            }
        }
        return instance;
    }

    public void openStoreRate(Context context,String stars) {
        if(TextUtils.isEmpty(storeInfo)){return;}

        // Store info must split on the pipe into exactly two parts, e.g. "p1,p2|url" gives the
        // packages "p1,p2" and the URL "url"; otherwise nothing is reported or opened.
        String [] s=storeInfo.split("\\|");
        if(s.length!=2){return;}

        String url=s[1];

        // use the first listed store app that is installed
        String [] ps=s[0].split(",");
        String packageName="";
        for(int i=0;i<ps.length;i++){
            Intent intent = context.getPackageManager().getLaunchIntentForPackage(ps[i]);
            if(intent != null){
               packageName=ps[i];
               break;
            }
        }

        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        // If no listed app is installed, the intent stays unpinned so any app that handles the URL
        // can open it.
        if(!packageName.equals("")) {
            intent.setPackage(packageName);
        }

        ReportParams rp = new ReportParams();
        rp.putParam("type", "clickrate");
        rp.putParam("stars",stars);
        rp.sendTo(context,endpoint);

        // The click is reported before this check, so it counts even when no activity can open the
        // URL.
        if (context.getPackageManager().queryIntentActivities(intent, 0).size() > 0){
            context.startActivity(intent);
        }

        // Stored even when nothing was launched, so the prompt will not be offered again.
        AppHelper.putString(context, "rate_click", "yes");

    }

    public void setConfig(String storeInfo, String endpoint , String rateRatio) {
        this.storeInfo = storeInfo;
        this.endpoint = endpoint;
        this.rateRatio = rateRatio;
    }


    public boolean isRated(Context context) {
        return AppHelper.getString(context, "rate_click", "").equals("yes");
    }

    public void reset(){
        storeInfo="";
        endpoint="";
        rateRatio="50";
        rateShown=false;
    }

    public boolean shouldShowRate(Context context){
        if(!isConfigured() || isRated(context) ||rateShown){
            return false;
        }

        // show ranges from 0 to 99, so a ratio of "50" accepts 0 through 50, which is 51 chances
        // in 100.
        double ratio=Math.random()*100;
        int show= (int)ratio;
        if(show<=Integer.parseInt(rateRatio)){
            rateShown=true;
            return true;
        }else{
            return  false;
        }
    }

    public void reportRateShown(Context context){
        ReportParams rp = new ReportParams();
        rp.putParam("type", "showrate");
        rp.sendTo(context,endpoint);
    }

    public boolean isConfigured(){
        return !TextUtils.isEmpty(storeInfo);
    }

}
