/*
 * Runs the game's calls in order on a freshly set-up AppActivity and prints each result: the rate
 * prompt, three analytics events, a tips notification, a full interstitial cycle, a gift and an
 * update message. It ends by waiting for every report type and printing each request the local
 * server received.
 */
package org.cocos2dx.cpp;

import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;

import com.bratelio.android.core.BrateLioClass;
import com.bratelio.android.core.BratelioInterstitialAd;

import example.adserver.AdServer;
import example.adserver.Await;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: Android opens AppActivity, then this does the engine's and the game's part, calling
 * the Java side with the activity as the context and printing what each call returns. Run it with
 * `mvn test -Dtest=Example`.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    @Test
    public void run() throws Exception {
        // SDK and analytics logs go to standard output, so they appear between the printed
        // results.
        ShadowLog.stream = System.out;
        AdServer.start();
        AppActivity app = Robolectric.buildActivity(AppActivity.class).setup().get();
        // usedtime is written during onCreate, in seconds, as GameTest checks against the clock
        // divided by 1000.
        print("AppActivity opened, usedtime", MyFirebaseMessage.getInstance().getLongMsg(app, "usedtime", 0));

        print("GameRate.getTitle", GameRate.getTitle(app));
        print("GameRate.getBtnText", GameRate.getBtnText(app));
        print("GameRate.isShow", GameRate.isShow(app));
        GameRate.click(app, "5");

        MyFirebaseEvent.LogEvent(app, "level_start");
        MyFirebaseEvent.LogEvent(app, "level_end", "result", "win");
        // The three overloads log an event with no parameter, with a string parameter and with a
        // number, and they show up as name key=value.
        MyFirebaseEvent.LogEvent(app, "score", "points", 120);

        MyFirebaseMessage.getInstance().sendTipsNotificaction(app, "Billiards", "Your table is waiting");
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // 10001 is the id the tips notification is posted under.
        print("tips notification posted", shadowOf(nm).getNotification(10001) != null);

        BratelioInterstitialAd ad = new BratelioInterstitialAd(app);
        // A one-element array lets the anonymous listener set a flag that the lambda below reads.
        boolean[] loaded = new boolean[1];
        ad.setListener(new BratelioInterstitialAd.AdListener() {
            public void onAdClicked() { print("listener", "onAdClicked"); }
            public void onAdClosed() { print("listener", "onAdClosed"); }
            public void onAdFailedToLoad(int code) { print("listener", "onAdFailedToLoad " + code); }
            public void onAdLoaded() { loaded[0] = true; print("listener", "onAdLoaded"); }
            public void onAdOpened() { print("listener", "onAdOpened"); }
        });
        ad.load();
        // If the load fails, onAdLoaded never fires and this wait times out after ten seconds.
        Await.until(() -> loaded[0]);
        ad.printstatus();
        print("isLoaded", ad.isLoaded());
        print("getScreenOrientation", ad.getScreenOrientation());
        Bitmap cover = ad.getCoverBitmap();
        print("getCoverBitmap", cover == null ? null : cover.getWidth() + "x" + cover.getHeight());
        ad.openAd();
        ad.clickAd();
        ad.closeAd();
        // A condition that is already true runs the main looper once, so queued listener calls
        // print before onDestroy.
        Await.until(() -> true);
        ad.onDestroy();

        BrateLioClass sdk = new BrateLioClass();
        BrateLioClass.GiftItem gift = sdk.new GiftItem();
        gift.setId("gift-1");
        // The gift uses the same cover name as the ad loaded above.
        gift.setPicName("pool-portrait.png");
        gift.setJumpInfo(app, "com.android.vending|https://api.adserver.example/gift.php");
        gift.click(app);
        print("gift isClick", gift.isClick());
        print("gift getIconBitmap", gift.getIconBitmap());
        gift.showGift(app);

        BrateLioClass.UpdatemessageItem update = sdk.new UpdatemessageItem();
        update.setUpdateType("");
        print("update getUpdateType", update.getUpdateType());
        update.showUpdateMessage(app);
        update.clickUpdateButton(app);

        for (String type : new String[] {"showrate", "clickrate", "initinterstitialad", "showinterstitial",
                "clickinterstitial", "clickgift", "showgift", "showupdate", "clickupdate"}) {
            // Starting from 0 searches every request. Each missing type times out, so the printout
            // runs only once all nine have arrived.
            Await.report(type, 0);
        }
        for (AdServer.Request r : AdServer.requests()) {
            print("ad server received", r);
        }
    }

    private static void print(String what, Object value) {
        System.out.println(what + ": " + value);
    }
}
