/*
 * Robolectric tests of the game-side classes: what AppActivity stores and clears at start, the
 * tips notification, analytics logging, and the rate texts across locales. They use the
 * application context, and none of them starts the ad server.
 */
package org.cocos2dx.cpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.bratelio.android.core.AppHelper;
import com.bratelio.android.core.BrateLioClass;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class GameTest {
    private Context context = RuntimeEnvironment.getApplication();

    private NotificationManager notifications() {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void appStartStoresUsedTimeReadsSettingsAndClearsTips() {
        // The tip is posted before the activity starts so the test can show that startup removes
        // it.
        MyFirebaseMessage.getInstance().sendTipsNotificaction(context, "t", "m");
        // Taken in seconds before setup, so a usedtime at least this large must have been written
        // during startup.
        long before = System.currentTimeMillis() / 1000;

        AppActivity app = Robolectric.buildActivity(AppActivity.class).setup().get();

        assertTrue(MyFirebaseMessage.getInstance().getLongMsg(app, "usedtime", 0) >= before);
        assertNull(shadowOf(notifications()).getNotification(10001));
        assertEquals(AppHelper.getDeviceId(), AppHelper.getString(app, "devid", ""));
        // 36 is the length of a random UUID's text form, 32 hex digits and four hyphens, so the
        // device id was generated and saved.
        assertEquals(36, AppHelper.getDeviceId().length());
        assertTrue(new BrateLioClass().new RateItem().hasRate());
    }

    @Test
    public void tipsNotificationOpensAppActivity() {
        MyFirebaseMessage.getInstance().sendTipsNotificaction(context, "Billiards", "Come back");

        Notification n = shadowOf(notifications()).getNotification(10001);
        // The notification's channel id is the app's package name.
        assertEquals("ball.billiards.pool.game", n.getChannelId());
        assertEquals("Come back", shadowOf(n).getContentText().toString());
        // The notification's pending intent opens AppActivity with the click-tips extra set to
        // true.
        Intent click = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(AppActivity.class.getName(), click.getComponent().getClassName());
        assertTrue(click.getBooleanExtra(MyFirebaseMessage.INTENT_CLICK_TIPS, false));
    }

    @Test
    public void analyticsEventsReachFirebase() {
        MyFirebaseEvent.LogEvent(context, "start");
        MyFirebaseEvent.LogEvent(context, "end", "result", "win");
        MyFirebaseEvent.LogEvent(context, "score", "points", 7);

        List<String> logged = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FirebaseAnalytics")) {
            logged.add(item.msg);
        }
        // Events are logged in call order, each as its name followed by key=value for its
        // parameter.
        assertEquals(List.of("start", "end result=win", "score points=7"), logged);
    }

    @Test
    public void rateTextsFallBackFromCountryToLanguageToEnglish() {
        assertEquals("Rate Us", GameRate.getTitle(context));
        // The two Chinese regions get different titles, so the lookup uses the country before the
        // language. Swedish has neither and falls back to English.
        RuntimeEnvironment.setQualifiers("zh-rCN");
        assertEquals("给我们评分", GameRate.getTitle(context));
        RuntimeEnvironment.setQualifiers("zh-rTW");
        assertEquals("給我們評分", GameRate.getTitle(context));
        assertEquals("好的", GameRate.getBtnText(context));
        RuntimeEnvironment.setQualifiers("sv-rSE");
        assertEquals("Rate Us", GameRate.getTitle(context));
        assertEquals("OK", GameRate.getBtnText(context));
    }
}
