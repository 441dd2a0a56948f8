/*
 * Robolectric tests of the SDK against the local HTTPS ad server, which stays up for the whole
 * JVM, so its request list grows across tests. Each test starts with a reset rate manager and a
 * freshly set-up AppActivity, whose onCreate runs AppHelper.init. Each test then notes in mark how
 * many requests exist, so checks look only at later ones. Reports are polled for through Await
 * instead of being read straight away.
 */
package com.bratelio.android.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import example.adserver.AdServer;
import example.adserver.Await;

import java.util.ArrayList;
import java.util.List;

import org.cocos2dx.cpp.AppActivity;
import org.cocos2dx.cpp.GameRate;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class SdkTest {
    /**
     * This package is registered as the store app, and the rate configs and jump infos below name
     * it before the pipe.
     */
    private static final String STORE = "com.android.vending";

    private Activity app;
    private int mark;
    /**
     * Used only to build the inner item classes, which need an enclosing instance.
     */
    private BrateLioClass sdk = new BrateLioClass();

    @Before
    public void start() throws Exception {
        AdServer.start();
        // The reset comes before setup, so the config that AppHelper.init sets during onCreate is
        // the one in effect, not one left by an earlier test.
        RateManager.getInstance().reset();
        app = Robolectric.buildActivity(AppActivity.class).setup().get();
        // Taken after setup, so any request sent during startup falls before mark.
        mark = AdServer.requests().size();
    }

    /** Installs a store app that opens market: and https: links. */
    private void installStore() throws Exception {
        ComponentName main = new ComponentName(STORE, STORE + ".Main");
        // Robolectric's package manager starts with no store. The launcher filter gives the
        // package a launch intent, and the VIEW filter lets market and https links resolve.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, launcher);
        IntentFilter view = new IntentFilter(Intent.ACTION_VIEW);
        view.addDataScheme("market");
        view.addDataScheme("https");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, view);
    }

    private Intent nextStarted() {
        return shadowOf(app).getNextStartedActivity();
    }

    /** Sends a later report and asserts that no report of this type came before it. */
    private void assertNotReported(String type) throws Exception {
        ReportParams marker = new ReportParams();
        marker.putParam("type", "marker");
        // Waiting for this marker gives the reports sent before it time to reach the server, so
        // the scan below covers them.
        marker.send(app);
        Await.report("marker", mark);
        for (AdServer.Request r : AdServer.requests().subList(mark, AdServer.requests().size())) {
            assertFalse(type.equals(r.fields.get("type")));
        }
    }

    /** Records the listener's calls. */
    private static class Events implements BratelioInterstitialAd.AdListener {
        List<String> calls = new ArrayList<>();

        public void onAdClicked() { calls.add("clicked"); }
        public void onAdClosed() { calls.add("closed"); }
        public void onAdFailedToLoad(int code) { calls.add("failed" + code); }
        public void onAdLoaded() { calls.add("loaded"); }
        public void onAdOpened() { calls.add("opened"); }
    }

    /** Loads an ad and waits for the listener and for the load's report. */
    private BratelioInterstitialAd load(Events events) throws Exception {
        int before = AdServer.requests().size();
        BratelioInterstitialAd ad = new BratelioInterstitialAd(app);
        ad.setListener(events);
        ad.load();
        // This waits for whichever listener call comes first. The report search then counts from
        // before rather than from mark, so a second load in one test finds its own report.
        Await.until(() -> !events.calls.isEmpty());
        Await.report("initinterstitialad", before);
        return ad;
    }

    @Test
    public void ratePromptShowsOnceAndIsReported() throws Exception {
        assertTrue(sdk.new RateItem().hasRate());
        // The prompt shows once: the first call returns true and reports showrate, and the second
        // returns false.
        assertTrue(GameRate.isShow(app));
        assertFalse(GameRate.isShow(app));
        assertEquals("/report.php", Await.report("showrate", mark).path);
    }

    @Test
    public void ratePromptRules() {
        RateManager.getInstance().reset();
        // After reset no config is set, so no prompt is due.
        assertFalse(RateManager.getInstance().shouldShowRate(app));

        // The store config is a package and a URL split by a pipe, with a ratio of 100. Even so, a
        // stored rate_click of yes keeps the prompt from showing.
        RateManager.getInstance().setConfig(STORE + "|market://x", "", "100");
        AppHelper.putString(app, "rate_click", "yes");
        assertFalse(RateManager.getInstance().shouldShowRate(app));
    }

    @Test
    public void rateClickIsReportedKeptAndOpensTheStore() throws Exception {
        installStore();
        // The star count is passed as a string and comes back in the report's stars field. The
        // store opens the app's own details page, and the click is kept in preferences.
        GameRate.click(app, "4");

        assertEquals("4", Await.report("clickrate", mark).fields.get("stars"));
        Intent store = nextStarted();
        assertEquals("market://details?id=ball.billiards.pool.game", store.getDataString());
        assertEquals(STORE, store.getPackage());
        assertTrue(sdk.new RateItem().hasClickRate(app));
    }

    @Test
    public void rateClickWithoutStoreUrlDoesNothing() throws Exception {
        // This store config has no pipe and so no URL, so the click is neither kept nor reported.
        RateManager.getInstance().setConfig(STORE, AppHelper.getUrl(app), "100");
        GameRate.click(app, "5");

        assertFalse(sdk.new RateItem().hasClickRate(app));
        assertNotReported("clickrate");
    }

    @Test
    public void emptyReportUrlSendsNothing() throws Exception {
        ReportParams rp = new ReportParams();
        rp.putParam("type", "lost");
        // An empty report URL makes sendTo send nothing.
        rp.sendTo(app, "");
        assertNotReported("lost");
    }

    @Test
    public void interstitialLoadsFromTheServer() throws Exception {
        Events events = new Events();
        BratelioInterstitialAd ad = load(events);

        // Only onAdLoaded fires. The orientation is portrait because the server builds the ad from
        // the request's screen field, which defaults to portrait.
        assertEquals(List.of("loaded"), events.calls);
        assertTrue(ad.isLoaded());
        assertEquals("portrait", ad.getScreenOrientation());
        assertNotNull(ad.getCoverBitmap());
        // The load's first request goes to /h5.php and carries the device id and the manifest
        // channel.
        AdServer.Request h5 = AdServer.requests().get(mark);
        assertEquals("/h5.php", h5.path);
        assertEquals(AppHelper.getDeviceId(), h5.fields.get("devid"));
        assertEquals("googleplay", h5.fields.get("ch"));
        assertEquals("200", Await.report("initinterstitialad", mark).fields.get("code"));
    }

    @Test
    public void cachedCoverIsNotDownloadedAgain() throws Exception {
        load(new Events());
        // Mark moves past the first load, so the scan covers only the second load. That load must
        // reuse the cover it already has instead of fetching /cover.png again.
        mark = AdServer.requests().size();

        Events events = new Events();
        load(events);
        assertEquals(List.of("loaded"), events.calls);
        for (AdServer.Request r : AdServer.requests().subList(mark, AdServer.requests().size())) {
            assertFalse(r.path.equals("/cover.png"));
        }
    }

    @Test
    public void installedAppOrUnreadableAnswerDoesNotLoad() throws Exception {
        // This package is the app itself, which is installed, so the ad is marked installed and
        // the load fails with code 0.
        AdServer.setNextAd("<ad><id>1</id><cover>c.png</cover><package>ball.billiards.pool.game</package></ad>");
        Events events = new Events();
        BratelioInterstitialAd ad = load(events);
        assertEquals(List.of("failed0"), events.calls);
        assertFalse(ad.isLoaded());

        // An answer that is not XML gets no listener check here; only the load's report is
        // awaited, and the ad must stay unloaded.
        AdServer.setNextAd("not an ad");
        mark = AdServer.requests().size();
        ad.load();
        Await.report("initinterstitialad", mark);
        assertFalse(ad.isLoaded());
    }

    @Test
    public void interstitialOpensClicksAndCloses() throws Exception {
        installStore();
        Events events = new Events();
        BratelioInterstitialAd ad = load(events);
        // printstatus writes ready as the first entry under the interstitial tag.
        ad.printstatus();
        ad.openAd();
        ad.clickAd();
        ad.closeAd();
        // Listener calls can come through the main looper, so the test waits until all four have
        // arrived.
        Await.until(() -> events.calls.size() == 4);

        assertEquals(List.of("loaded", "opened", "clicked", "closed"), events.calls);
        assertEquals("ready", ShadowLog.getLogsForTag("interstitial").get(0).msg);
        Intent view = nextStarted();
        assertEquals(STORE, view.getPackage());
        // The click opens the ad's jump URL in the store package. The show report goes to the path
        // of the ad's tracking URL, and the click report carries the ad's id.
        assertEquals("https://api.adserver.example/app.php?id=pool-portrait", view.getDataString());
        assertEquals("/track.php", Await.report("showinterstitial", mark).path);
        assertEquals("pool-portrait", Await.report("clickinterstitial", mark).fields.get("id"));
        // onDestroy drops the loaded state.
        ad.onDestroy();
        assertFalse(ad.isLoaded());
    }

    @Test
    public void giftClickIsRecordedReportedAndOpened() throws Exception {
        installStore();
        BrateLioClass.GiftItem gift = sdk.new GiftItem();
        gift.setId("g1");
        // No cover has this name, so the icon is null.
        gift.setPicName("absent.png");
        gift.setJumpInfo(app, STORE + "|https://api.adserver.example/gift.php");
        gift.click(app);
        gift.showGift(app);

        assertTrue(gift.isClick());
        assertNull(gift.getIconBitmap());
        assertEquals(STORE, nextStarted().getPackage());
        assertEquals("g1", Await.report("clickgift", mark).fields.get("id"));
        Await.report("showgift", mark);
    }

    @Test
    public void jumpInfoTakesFirstInstalledPackageAndNeedsOnePipe() throws Exception {
        installStore();
        InterstitialAdItem item = new InterstitialAdItem();
        // The part before the pipe is a comma list of packages, and the first installed one wins.
        // A value with two pipes is rejected and leaves the earlier click URL, u1, in place.
        item.parseJumpInfo(app, "not.installed," + STORE + ",ball.billiards.pool.game|u1");
        assertEquals(STORE, item.getLaunchPackage());
        item.parseJumpInfo(app, "a|b|c");
        assertEquals("u1", item.getClickUrl());

        BrateLioClass.GiftItem gift = sdk.new GiftItem();
        // For a gift, a package that is not installed gives an empty market package. A value
        // without a pipe leaves the earlier URL, u2.
        gift.setJumpInfo(app, "not.installed|u2");
        assertEquals("", gift.getMarketPackage());
        gift.setJumpInfo(app, "no pipe");
        assertEquals("u2", gift.getUrl());
    }

    @Test
    public void updateIsReportedAndOpensTheStorePage() throws Exception {
        installStore();
        BrateLioClass.UpdatemessageItem update = sdk.new UpdatemessageItem();
        // An empty update type reads back as no. The click reports clickupdate and opens the app's
        // own store page.
        update.setUpdateType("");
        update.showUpdateMessage(app);
        update.clickUpdateButton(app);

        assertEquals("no", update.getUpdateType());
        assertEquals("market://details?id=ball.billiards.pool.game", nextStarted().getDataString());
        Await.report("showupdate", mark);
        Await.report("clickupdate", mark);
    }
}
