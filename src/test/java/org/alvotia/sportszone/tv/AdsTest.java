/*
 * Robolectric tests of the ad flow. They cover the MibeTroHelper show and close sequence for
 * interstitial and rewarded ads, MibeTroAds configuration failures, and FullscreenAdUnit backoff
 * and close reporting with a scripted partner. They also cover the offer WebView's key handling
 * and link routing, and the splash request listener's reply handling. Time is driven with the main
 * looper's fake clock, so every delay is a call to idleFor rather than a real wait. setUp clears
 * static state first, because the helpers and the ads object keep listeners, units and views in
 * statics that would otherwise carry over between tests.
 */
package org.alvotia.sportszone.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;

import com.mbridge.msdk.foundation.entity.CampaignUnit;
import com.mbridge.msdk.foundation.same.net.e;
import com.mbridge.msdk.foundation.same.net.exception.a;
import com.mbridge.msdk.out.Frame;
import com.mbridge.msdk.splash.request.d;
import com.mbridge.msdk.tracker.network.g;
import com.mibetro.ads.AdUnitEvents;
import com.mibetro.ads.FullscreenAdUnit;
import com.mibetro.ads.MibeTroAdFormat;
import com.mibetro.ads.MibeTroAds;
import com.mibetro.ads.MibeTroConfig;
import com.mibetro.ads.MibeTroConfigParser;
import com.mibetro.ads.PartnerAd;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

// AdWebView is instrumented too, so that its System.currentTimeMillis follows the looper clock.
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "org.alvotia.sportszone.tv.AdWebView")
public class AdsTest {
    /**
     * Every callback appends here, and tests compare the whole list, so both order and duplicates
     * count.
     */
    private final List<String> events = new ArrayList<>();
    private ActivityController<MyRemoteActivity> hostController;
    private Activity host;

    @Before
    public void setUp() throws Exception {
        // Statics in these classes outlive a single test. The units map is cleared separately
        // through reflection, because a unit kept from an earlier test would still hold its ready
        // ad or its backoff.
        TestSupport.resetStatics(MibeTroHelper.class, MibeTroCloser.class, AdWebView.class, MibeTroAds.class);
        java.lang.reflect.Field units = MibeTroAds.class.getDeclaredField("units");
        units.setAccessible(true);
        ((Map<?, ?>) units.get(null)).clear();
        // A real launcher activity, set up through resume, serves as the host for every ad.
        hostController = Robolectric.buildActivity(MyRemoteActivity.class).setup();
        host = hostController.get();
        MibeTroHelper.configure(host, "app-1");
    }

    /**
     * Advances the looper's clock by ms and runs whatever falls due; AdWebView reads the same
     * clock through instrumentation.
     */
    private static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static KeyEvent key(int action, int code) {
        return new KeyEvent(action, code);
    }

    /**
     * Read reflectively from MibeTroCloser's static field; null until the button exists.
     */
    private static View closeButton() throws Exception {
        java.lang.reflect.Field f = MibeTroCloser.class.getDeclaredField("closeButton");
        f.setAccessible(true);
        return (View) f.get(null);
    }

    /**
     * Trace: the show runs on the first idle and reports shown. BACK at 4000 ms is consumed while
     * no close button exists yet. After 1100 ms more, 5100 ms in, the button is attached. Two
     * clicks still give a single finished, detach the button and leave the host running.
     */
    @Test
    public void interstitialShowsClosesAfterFiveSecondsAndFinishesOnce() throws Exception {
        MibeTroHelper.setOnShown(() -> events.add("shown"));
        MibeTroHelper.setOnFinished(() -> events.add("finished"));
        MibeTroHelper.showInterstitial(host);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("shown"), events);
        assertTrue(MibeTroHelper.isAdShowing());
        // The launcher, the app's host, is paused and resumed under the ad: it stays the host.
        hostController.pause().resume();
        // A rewarded preload that fails meanwhile leaves the interstitial's session alone.
        shadowOf(host.getPackageManager()).getInternalMutablePackageInfo(host.getPackageName())
                .applicationInfo.metaData.remove("com.mibetro.ads.APP_ID");
        // With the app id gone, this preload fails in MibeTroAds before any unit is touched, and
        // that failure must not end the interstitial already showing.
        MibeTroHelper.preloadRewarded(host);
        assertEquals(List.of("shown"), events);
        assertTrue(MibeTroHelper.isAdShowing());

        idleFor(4000);
        assertTrue(MibeTroHelper.handleDispatchKey(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertNull(closeButton());
        idleFor(1100);
        View close = closeButton();
        assertNotNull(close.getParent());
        assertEquals(1510801861, close.getId());
        close.performClick();
        close.performClick();
        assertEquals(List.of("shown", "finished"), events);
        assertFalse(MibeTroHelper.isAdShowing());
        assertNull(close.getParent());
        assertFalse(host.isFinishing());
    }

    /**
     * After a preload and one idle the rewarded ad is ready; showing consumes it, so readiness
     * drops back to false.
     */
    @Test
    public void rewardedGrantsRewardAfterCompletionThenFinishes() {
        MibeTroHelper.setOnRewarded(() -> events.add("rewarded"));
        MibeTroHelper.setOnRewardedFinished(() -> events.add("rewardedFinished"));
        MibeTroHelper.preloadRewarded(host);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(MibeTroHelper.isRewardedReady());
        MibeTroHelper.showRewarded(host);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(MibeTroHelper.consumeWasShown());
        assertFalse(MibeTroHelper.isRewardedReady());

        // No close control before the video completes.
        idleFor(10_000);
        // tryCloseFromUser returns true both times. Only the events list shows that the first try,
        // 10 s in, ended nothing, while the one after completion at 15 s finishes the ad.
        assertTrue(MibeTroHelper.tryCloseFromUser());
        assertTrue(events.isEmpty());
        idleFor(5_000);
        assertEquals(List.of("rewarded"), events);
        assertTrue(MibeTroHelper.tryCloseFromUser());
        assertEquals(List.of("rewarded", "rewardedFinished"), events);
    }

    /**
     * The request must fail within the show call, with no idle, reporting finished and leaving
     * consumeWasShown false.
     */
    @Test
    public void missingAppIdEndsTheRequestInFailure() {
        shadowOf(host.getPackageManager()).getInternalMutablePackageInfo(host.getPackageName())
                .applicationInfo.metaData.remove("com.mibetro.ads.APP_ID");
        MibeTroHelper.setOnFinished(() -> events.add("finished"));
        MibeTroHelper.showInterstitial(host);
        assertEquals(List.of("finished"), events);
        assertFalse(MibeTroHelper.consumeWasShown());
    }

    /**
     * Each bad input must raise IllegalArgumentException: a blank app id, no default placement, a
     * default without unit_id, and text that is not JSON. Any other exception type escapes the
     * catch and fails the test.
     */
    @Test
    public void configParserRejectsBlankIdMissingDefaultAndBadJson() {
        MibeTroConfig config = MibeTroConfigParser.INSTANCE.parse("{\"partner_app_id\":\"p\",\"partner_app_key\":\"k\","
                + "\"placements\":{\"home\":{\"placement_id\":\"h1\",\"unit_id\":\"h2\"},"
                + "\"default\":{\"placement_id\":\"d1\",\"unit_id\":\"d2\"}}}");
        assertEquals("d2", config.getPlacements().get("default").getUnitId());
        String[] bad = {
            "{\"partner_app_id\":\" \",\"partner_app_key\":\"k\",\"placements\":{}}",
            "{\"partner_app_id\":\"p\",\"partner_app_key\":\"k\",\"placements\":{\"home\":{\"placement_id\":\"1\",\"unit_id\":\"2\"}}}",
            "{\"partner_app_id\":\"p\",\"partner_app_key\":\"k\",\"placements\":{\"default\":{\"placement_id\":\"1\"}}}",
            "not json",
        };
        for (String json : bad) {
            try {
                MibeTroConfigParser.INSTANCE.parse(json);
                fail(json);
            } catch (IllegalArgumentException expected) {
            }
        }
    }

    /** A partner ad whose loads fail or succeed as the test says. */
    private static final class ScriptedPartner implements PartnerAd {
        final com.mibetro.ads.PartnerCallbacks callbacks;
        /**
         * Counts load calls, so the test can see a load skipped during backoff.
         */
        int loads;
        /**
         * Starts true so the first load fails.
         */
        boolean fail = true;

        ScriptedPartner(com.mibetro.ads.PartnerCallbacks callbacks) {
            this.callbacks = callbacks;
        }

        @Override public void load() {
            loads++;
            if (fail) callbacks.onLoadFailed("no fill");
            else callbacks.onLoadSucceeded();
        }

        @Override public boolean isReady() {
            return !fail;
        }

        /**
         * Reports shown at once and never closes; the test closes it through the callbacks.
         */
        @Override public void show() {
            callbacks.onShown();
        }
    }

    /**
     * Trace: the first preload fails with reportToApp false. A preload at 29 s leaves loads at 1,
     * and one at 30 s loads again on the same partner object, so the unit keeps and reuses its
     * partner across loads.
     */
    @Test
    public void failedLoadBacksOffPreloadsAndDismissalIsReportedOncePerShow() {
        List<ScriptedPartner> partners = new ArrayList<>();
        AdUnitEvents unitEvents = new AdUnitEvents() {
            @Override public void onUnitLoaded(MibeTroAdFormat f) { events.add("loaded"); }
            @Override public void onUnitShown(MibeTroAdFormat f) { events.add("shown"); }
            @Override public void onUnitClicked(MibeTroAdFormat f) { events.add("clicked"); }
            @Override public void onUnitCompleted(MibeTroAdFormat f) { events.add("completed"); }
            @Override public void onUnitClosed(MibeTroAdFormat f, boolean completed) { events.add("closed " + completed); }
            @Override public void onUnitFailed(MibeTroAdFormat f, String m, boolean reportToApp) { events.add("failed " + reportToApp); }
        };
        FullscreenAdUnit unit = new FullscreenAdUnit(MibeTroAdFormat.REWARDED, unitEvents, (activity, placement, callbacks) -> {
            ScriptedPartner p = new ScriptedPartner(callbacks);
            partners.add(p);
            return p;
        });
        MibeTroConfig.Placement placement = new MibeTroConfig.Placement("p", "u");
        unit.preload(host, placement);
        ScriptedPartner partner = partners.get(0);
        assertEquals(List.of("failed false"), events);
        idleFor(29_000);
        unit.preload(host, placement);
        assertEquals(1, partner.loads);
        idleFor(1_000);
        partner.fail = false;
        unit.preload(host, placement);
        assertEquals(2, partner.loads);
        assertTrue(unit.isReady());

        unit.show(host, placement);
        // Completion before a null close reports closed true, and the second close of the same
        // show is dropped. The next show brings a fresh loaded and shown, and its closed false
        // shows that completion is not carried over.
        partner.callbacks.onVideoCompleted();
        partner.callbacks.onClosed(null, "partner");
        partner.callbacks.onClosed(false, "partner again");
        unit.show(host, placement);
        shadowOf(Looper.getMainLooper()).idle();
        partner.callbacks.onClosed(false, "next show");
        assertEquals(List.of("failed false", "loaded", "shown", "completed", "closed true", "loaded", "shown", "closed false"),
                events);
    }

    /**
     * Trace, with times counted from the load. At 2.5 s only the page-loaded callback has fired,
     * and BACK is consumed with the wait hint. At 11.5 s BACK goes down, and a repeat 1.2 s later
     * reports 2 seconds left of the 3-second hold (3 - 1.2 = 1.8, shown as 2). Releasing early
     * resets to the hold hint without closing. A full 3 s hold closes exactly once, after a short
     * posted delay.
     */
    @Test
    public void mibetroOfferClosesOnlyOnALongBackAfterTenSeconds() {
        AdWebView offer = new AdWebView(host);
        offer.setMibetroMode(true);
        offer.setWebViewClient(new MibetroWebViewClient());
        AdWebView.setCloseCallback(() -> events.add("closed"));
        AdWebView.setHintCallback(() -> events.add("hint"));
        AdWebView.setPageLoadedCallback(() -> events.add("loaded"));
        // Surrounding spaces are trimmed before loading.
        offer.loadOfferUrl(" https://offers.example/x ");
        assertEquals("https://offers.example/x", shadowOf(offer).getLastLoadedUrl());
        idleFor(2500);
        assertEquals(List.of("loaded"), events);

        assertTrue(offer.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals("Please wait 10 seconds, then hold BACK for 3 seconds to close.", AdWebView.getLastHintMessage());
        assertTrue(offer.dispatchKeyEvent(key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
        idleFor(9000);
        offer.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idleFor(1200);
        offer.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("Keep holding BACK to close... 2 seconds", AdWebView.getLastHintMessage());
        offer.dispatchKeyEvent(key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals("Hold BACK for 3 seconds to close this offer.", AdWebView.getLastHintMessage());
        assertFalse(events.contains("closed"));

        offer.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idleFor(3000);
        offer.dispatchKeyEvent(key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idleFor(100);
        assertEquals("closed", events.get(events.size() - 1));
        assertEquals(1, events.stream().filter("closed"::equals).count());
    }

    /**
     * Without mibetro mode, BACK right after loading is not consumed; 2.5 s later it is, and it
     * closes the offer. With interception enabled, a 1 s DPAD_UP hold does nothing, while a 3 s
     * hold closes the offer on release.
     */
    @Test
    public void plainOfferClosesOnBackOrLongUp() {
        AdWebView offer = new AdWebView(host);
        AdWebView.setCloseCallback(() -> events.add("closed"));
        offer.loadOfferUrl(null);
        // A null URL falls back to OFFER_URL.
        assertEquals(AdWebView.OFFER_URL, shadowOf(offer).getLastLoadedUrl());
        assertFalse(offer.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        idleFor(2500);
        assertTrue(offer.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        idleFor(100);
        assertEquals(List.of("closed"), events);

        AdWebView.setCloseCallback(() -> events.add("closed by up"));
        offer.enableKeyInterception();
        offer.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP));
        idleFor(1000);
        offer.dispatchKeyEvent(key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_UP));
        offer.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP));
        idleFor(3000);
        assertTrue(offer.dispatchKeyEvent(key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_UP)));
        idleFor(100);
        assertEquals(List.of("closed", "closed by up"), events);
    }

    /**
     * Ordinary web links return false so the WebView loads them itself. An intent link loads its
     * decoded fallback in the view, and a market link becomes the store's web page with only the
     * id kept. Other schemes go out through an ACTION_VIEW activity.
     */
    @Test
    public void offerLinksStayInTheViewOrGoOutside() {
        WebView view = new WebView(host);
        assertFalse(MibetroWebViewClient.handleUrl(view, "https://offers.example/next"));
        assertTrue(MibetroWebViewClient.handleUrl(view,
                "intent://x#Intent;scheme=app;S.browser_fallback_url=http%3A%2F%2Foffers.example%2Ffb;end"));
        assertEquals("http://offers.example/fb", shadowOf(view).getLastLoadedUrl());
        assertTrue(MibetroWebViewClient.handleUrl(view, "market://details?id=com.example.game&ref=1"));
        assertEquals("https://play.google.com/store/apps/details?id=com.example.game", shadowOf(view).getLastLoadedUrl());
        assertTrue(MibetroWebViewClient.handleUrl(view, "tel:123"));
        Intent external = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, external.getAction());
        assertEquals("tel:123", external.getDataString());
    }

    /** A splash request listener that queues what it is told. */
    private static final class Listener extends d {
        final LinkedBlockingQueue<String> told = new LinkedBlockingQueue<>();

        /**
         * Each override records its arguments as one line that the assertions compare.
         */
        @Override public void a(int errorCode, String errorMsg) { told.add("error " + errorCode + " " + errorMsg); }
        @Override public void a(List<g> domains, CampaignUnit unit) { told.add("unit " + unit.getListFrames().size()); }
        @Override public void a(List<Frame> frames) { told.add("frames " + frames.size()); }
    }

    /**
     * Sends one reply through onPreExecute and onSuccess, then takes the first recorded line,
     * waiting up to 5 s. When nothing is recorded the result is null and the equality fails.
     */
    private static String reply(Listener listener, String json) throws Exception {
        listener.onPreExecute();
        listener.onSuccess(new e<>(new com.mbridge.msdk.foundation.same.net.toolbox.a(new ArrayList<>()), new JSONObject(json)));
        return listener.told.poll(5, TimeUnit.SECONDS);
    }

    /**
     * The expected frame counts come from the JSON: two frames are listed in the first reply, and
     * five ads grouped two to a frame give three. With status 1 but no frames, the data's msg wins
     * over the top-level one, and the top-level msg is used when data has none.
     */
    @Test
    public void splashRequestParsesStatusOneRepliesElseReportsTheError() throws Exception {
        Listener listener = new Listener();
        assertEquals("unit 2", reply(listener, "{\"status\":1,\"data\":{\"frames\":[{\"ads\":[{\"id\":1}]},{\"ads\":[{\"id\":2},{\"id\":3}]}]}}"));
        assertEquals("unit 3", reply(listener, "{\"status\":1,\"version\":\"v5\",\"data\":{\"frame_size\":2,\"ads\":[{},{},{},{},{}]}}"));
        assertEquals("error 1 no fill", reply(listener, "{\"status\":1,\"msg\":\"top\",\"data\":{\"msg\":\"no fill\",\"frames\":[]}}"));
        assertEquals("error 1 top", reply(listener, "{\"status\":1,\"msg\":\"top\",\"version\":\"v5\",\"data\":{}}"));
        assertEquals("error 0 bad unit", reply(listener, "{\"status\":0,\"msg\":\"bad unit\"}"));
        // This reply must record nothing; the final isEmpty check shows that only the error line
        // followed it.
        listener.onSuccess(new e<>(null, new JSONObject("{\"status\":1}")));
        listener.onError(new a(7, "timeout"));
        assertEquals("error 7 timeout", listener.told.poll(1, TimeUnit.SECONDS));
        assertTrue(listener.told.isEmpty());
    }
}
