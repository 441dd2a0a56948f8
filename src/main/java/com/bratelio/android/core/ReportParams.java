/*
 * Collects key-value pairs for one report and posts them to a URL on a new background thread.
 * Callers add fields with putParam and then call sendTo or send, which adds channel, platform,
 * version, language, region, SDK, device id and OS API level just before posting.
 */
package com.bratelio.android.core;

import android.content.Context;
import android.os.Build;

import java.util.HashMap;

/**
 * 这个类属于数据包，收集所有需要向服务器报告的参数。
 */
class ReportParams {
    private HashMap<String, String> params;

    public ReportParams() {
        params = new HashMap<String, String>();
        clearParams();
    }

    public void clearParams() {
        params.clear();
    }

    public void send(Context context) {
        sendTo(context, AppHelper.getUrl(context));
    }

    public void sendTo(final Context context, final String url) {
        // An empty URL drops the report silently, and a null URL throws here before any field is
        // added.
        if (url.equals("")) {
            return;
        }
        params.put("ch", DeviceInfo.getChannel(context));

        params.put("p", DeviceInfo.getPlatform(context));

        params.put("v", DeviceInfo.getVersion(context));

        params.put("hl", DeviceInfo.getLanguage(context));

        params.put("re", DeviceInfo.getRegion(context));

        params.put("sdk", "1.0.6");

        params.put("devid", AppHelper.getDeviceId());

        params.put("osapi", Build.VERSION.SDK_INT + ""); // API Version.

        // The post runs off the caller's thread on this same map, and failures are only printed,
        // so the caller never learns whether the report arrived.
        new Thread() {
            @Override
            public void run() {
                try {
                    new HttpPoster().post(url, params);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    public void putParam(String key, String value) {
        params.put(key, value);
    }
}
