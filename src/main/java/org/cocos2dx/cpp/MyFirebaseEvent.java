/*
 * Thin static wrappers that log a named Firebase Analytics event, either with no parameters or
 * with one string or integer parameter built into a Bundle.
 */
package org.cocos2dx.cpp;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

public class MyFirebaseEvent {
    public static void LogEvent(Context context, String event) {
        FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(context);
        // Passing a null Bundle logs the event with no parameters.
        analytics.logEvent(event, null);
    }

    public static void LogEvent(Context context, String event, String key, String value) {
        FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(context);
        Bundle b = new Bundle();
        b.putString(key, value);
        analytics.logEvent(event, b);
    }

    public static void LogEvent(Context context, String event, String key, int value) {
        FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(context);
        Bundle b = new Bundle();
        // putInt keeps the value numeric in the logged event rather than turning it into text.
        b.putInt(key, value);
        analytics.logEvent(event, b);
    }
}
