/*
 * Shows and clears a single tips notification and keeps timestamps in a private SharedPreferences
 * file. init stores the current time in seconds under "usedtime" and cancels any tips notification
 * still showing; getLongMsg reads such values back. sendTipsNotificaction builds a notification
 * that reopens AppActivity with the CLICK_TIPS extra set to true. Each notification is posted
 * under the same fixed ID, so a new one replaces the last, and clearNotification removes it.
 */
package org.cocos2dx.cpp;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import ball.billiards.pool.game.R;

public class MyFirebaseMessage {
    private static MyFirebaseMessage message;


    /**
     * notify and cancel both use this ID; changing it in only one place would leave posted
     * notifications that init can no longer cancel.
     */
    private final int Notification_TIPS_ID = 10001;
    private final String PREFERENCE_MESSAGE_FILE_NAME = "FireTextMessage";

    public static String INTENT_CLICK_TIPS = "CLICK_TIPS";

    public MyFirebaseMessage() {
    }

    public static synchronized MyFirebaseMessage getInstance() {
        if (message == null) {
            message = new MyFirebaseMessage();
        }
        return message;
    }


    public void init(Context context) {
        // Dividing milliseconds by 1000 stores whole seconds since the epoch.
        setLongMsg(context, "usedtime", System.currentTimeMillis() / 1000);
        clearNotification(context);
    }


    private SharedPreferences getMessageSP(Context context) {
        return context.getSharedPreferences(PREFERENCE_MESSAGE_FILE_NAME, Context.MODE_PRIVATE);
    }

    public long getLongMsg(Context context, String key, long def) {
        return getMessageSP(context).getLong(key, def);
    }

    private void setLongMsg(Context context, String key, long val) {
        // commit writes synchronously and blocks the caller until the value is stored.
        getMessageSP(context).edit().putLong(key, val).commit();
    }

    public void sendTipsNotificaction(Context context, String title, String message) {

        Intent clickIntent = new Intent(context, AppActivity.class);
        clickIntent.putExtra(INTENT_CLICK_TIPS, true);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across calls and
        // refreshes its extras each time.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, clickIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The channel ID is the package name, matching the channel created below on Android O and
        // later.
        Notification n = new NotificationCompat.Builder(context, context.getPackageName())
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher))
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(title)
                .setContentText(message)
                .setTicker(message)
                .setWhen(0)
                .setAutoCancel(true)
                .setDefaults(Notification.DEFAULT_LIGHTS)
                .setContentIntent(pendingIntent)
                .build();

        // From Android O a notification needs a registered channel; creating an existing channel
        // again leaves its settings in place and only updates its name.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(context.getPackageName(), context.getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH);
            notificationManager.createNotificationChannel(channel);
            notificationManager.notify(Notification_TIPS_ID, n);
        } else {
            notificationManager.notify(Notification_TIPS_ID, n);
        }
    }

    /**
     * Cancels by the same fixed ID used in sendTipsNotificaction.
     */
    private void clearNotification(Context context) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(Notification_TIPS_ID);
    }
}
