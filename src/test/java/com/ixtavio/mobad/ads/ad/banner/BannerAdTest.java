/*
 * Robolectric tests of the banner ad against a local ad server started before each test, with
 * AdManager initialized on its URL. A Recorder receives the listener and reporter calls, and the
 * server keeps every JSON body it receives, which events() filters by event name. The tests load
 * an ad, attach its view to drive exposure, click views by their ids, and check both the recorded
 * calls and the events that reach the server. The last test also drives a TemplatePresenter
 * directly to produce video progress, failure and mock-click events.
 */
package com.ixtavio.mobad.ads.ad.banner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.ViewGroup;

import com.ixtavio.mobad.Recorder;
import com.ixtavio.mobad.ads.AdManager;
import com.ixtavio.mobad.ads.AdOptions;
import com.ixtavio.mobad.ads.AdSession;
import com.ixtavio.mobad.ads.ad.TemplatePresenter;
import com.ixtavio.mobad.cmn.func.adhandler.AdHandlerCombination;
import com.ixtavio.mobad.common.image.ImageLoader;
import com.ixtavio.server.AdServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSystemClock;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class BannerAdTest {
    /**
     * Passed to the banner twice, so it records both listener and reporter calls.
     */
    private final Recorder recorder = new Recorder();
    private AdServer server;
    private Activity activity;
    /**
     * Its values show up in the ad request: user id, channel, and getAdParams(4) giving "params4".
     */
    private final AdSession session = new AdSession() {
        @Override public String getUserId() { return "u1"; }
        @Override public String getExtraInfo() { return "extra"; }
        @Override public String getChannel() { return "store"; }
        @Override public String getAdParams(int adType) { return "params" + adType; }
    };

    @Before
    public void setUp() throws Exception {
        server = new AdServer();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        AdManager.getInstance().init(activity, server.getUrl());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Loads with a 3000 ms timeout and waits for the expected call; null skips waiting, so the
     * caller can destroy the ad mid-load.
     */
    private BannerAd load(String posId, String expected) throws Exception {
        BannerAd ad = new BannerAd(() -> activity, recorder, posId, null, null, recorder, session, new AdOptions());
        ad.load(3000);
        if (expected != null) {
            recorder.awaitCall(expected);
        }
        return ad;
    }

    private BannerAd shown() throws Exception {
        BannerAd ad = load("b1", "[onAdReady]");
        // Attaching the view to the activity is what leads to onShow.
        activity.setContentView(ad.getAdView());
        recorder.awaitCall("[onShow]");
        return ad;
    }

    /**
     * Collects the value under key from each received body whose event matches, in arrival order.
     */
    private List<Object> events(String event, String key) {
        List<Object> values = new ArrayList<>();
        for (JSONObject body : server.received) {
            if (event.equals(body.optString("event"))) {
                values.add(body.opt(key));
            }
        }
        return values;
    }

    private void awaitEvent(String event, String key, Object value) throws Exception {
        Recorder.await(() -> events(event, key).contains(value));
        // Asserts after waiting, with the values seen so far in the failure message.
        assertTrue(event + " " + events(event, key), events(event, key).contains(value));
    }

    @Test
    public void loadRendersTheServersAdAndShowsIt() throws Exception {
        BannerAd ad = shown();
        JSONObject request = server.received.get(0);
        assertEquals("b1 u1 store params4", request.getString("posId") + " " + request.getString("userId") + " "
                + request.getString("channel") + " " + request.getString("adParams"));
        assertTrue(request.getString("sessionData").contains("\"userId\":\"u1\""));
        assertTrue(recorder.has("[request, b1, 1]"));
        assertEquals(500, ad.getPrice());
        assertEquals(400, ad.getReturnPrice());
    }

    @Test
    public void failuresAndDestroyEndTheLoad() throws Exception {
        // The server answers "none" with no ad, which ends in onError 10004.
        server.emptyPosIds.add("none");
        load("none", "[onError, 10004]");
        BannerAd destroyed = load("b1", null);
        // Destroyed while loading, so it never reaches onAdReady; only the third load does, giving
        // a count of one.
        destroyed.destroy();
        BannerAd loaded = load("b1", "[onAdReady]");
        loaded.destroy();
        server.stop();
        // With the server stopped the load fails with -1.
        load("b1", "[onError, -1]");
        assertEquals(1, recorder.calls.stream().filter("[onAdReady]"::equals).count());
        assertEquals(0, ((ViewGroup) destroyed.getAdView()).getChildCount());
        assertEquals(0, ((ViewGroup) loaded.getAdView()).getChildCount());

        CountDownLatch done = new CountDownLatch(1);
        // A socket with backlog 1 that never answers; loadImages must still call onAllLoaded
        // within 15 s.
        try (ServerSocket stalled = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            new ImageLoader(activity).loadImages(Collections.singletonList(new ImageLoader.ImageRequest(
                    "http://127.0.0.1:" + stalled.getLocalPort() + "/image", null)), new ImageLoader.LoadCallback() {
                @Override public void onAllLoaded() { done.countDown(); }
                @Override public void onStatusChanged(String mediaName, int status) { }
                @Override public void onSingleFailed(String mediaName) { }
            });
            assertTrue(done.await(15, TimeUnit.SECONDS));
        }
    }

    @Test
    public void clickAndClose() throws Exception {
        BannerAd ad = shown();
        // In the template, view 1 is the clickable ad and view 2 the close button; after closing,
        // the ad views are gone.
        ad.getAdView().findViewById(1).performClick();
        recorder.awaitCall("[onClick]");
        ad.getAdView().findViewById(2).performClick();
        recorder.awaitCall("[onClose]");
        assertNull(ad.getAdView().findViewById(1));
    }

    @Test
    public void feedbackDialogReportsTheTag() throws Exception {
        BannerAd ad = shown();
        // View 3 opens the feedback dialog.
        ad.getAdView().findViewById(3).performClick();
        Recorder.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Item index i is reported as tag i + 1: item 1 gives 2 and does not close the ad.
        shadowOf(dialog).clickOnItem(1);
        awaitEvent("feedback", "tag", 2);
        assertFalse(recorder.has("[onClose]"));
        // Cancelling reports -1; then item 0 reports 1 and closes the ad.
        dialog.cancel();
        awaitEvent("feedback", "tag", -1);
        shadowOf(dialog).clickOnItem(0);
        awaitEvent("feedback", "tag", 1);
        recorder.awaitCall("[onClose]");
        assertNull(ad.getAdView().findViewById(3));
    }

    @Test
    public void templateEventsReachTheAdServerThroughThePresenter() throws Exception {
        BannerAd ad = shown();
        // The request token returns as bizTraceId on every event for this ad.
        String id = server.received.get(0).getString("token");
        awaitEvent("render_success", "bizTraceId", id);
        awaitEvent("exposure", "bizTraceId", id);
        // A click a second after showing is valid and opens the target page.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        ad.getAdView().findViewById(1).performClick();
        awaitEvent("click", "validClick", true);
        assertEquals(server.getUrl() + "/b1/target",
                shadowOf(activity.getApplication()).getNextStartedActivity().getDataString());
        // A click 31 minutes later is reported as invalid and starts no activity.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(31));
        ad.getAdView().findViewById(1).performClick();
        awaitEvent("click", "validClick", false);
        assertEquals("[" + id + ", " + id + "]", events("click", "bizTraceId").toString());
        assertNull(shadowOf(activity.getApplication()).getNextStartedActivity());
        // Views 4 to 6 open the introduction, permission and privacy pages in that order.
        for (int action = 4; action <= 6; action++) {
            ad.getAdView().findViewById(action).performClick();
        }
        for (String page : new String[] {"introduction", "permission", "privacy"}) {
            Intent intent = shadowOf(activity.getApplication()).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW + " " + server.getUrl() + "/b1/" + page,
                    intent.getAction() + " " + intent.getDataString());
        }

        TemplatePresenter presenter = new TemplatePresenter(activity, AdManager.getInstance().getAdContext(),
                new AdHandlerCombination(), session);
        // Each reset starts a new playback on the same ad data.
        presenter.reset(AdManager.getInstance().getAdContext().getAdData(id), "p1", 1, null, null, 0);
        // Out of 100, positions 30, 55 and 80 report 25, 50 and 75, complete reports 100, and each
        // playback reports 0 at its start, so six events in all.
        long[] positions = {0, 30, 40, 55, 60, 80, 90};
        for (long position : positions) {
            presenter.onProgress(position, 100);
        }
        presenter.onComplete(100, 100);
        presenter.reset(AdManager.getInstance().getAdContext().getAdData(id), "p1", 1, null, null, 0);
        presenter.onProgress(0, 100);
        Recorder.await(() -> events("video_progress", "progress").size() > 5);
        // Sorted as strings, so "100" comes before "25".
        assertEquals("[0, 0, 100, 25, 50, 75]", events("video_progress", "progress").stream().map(String::valueOf)
                .sorted().collect(Collectors.toList()).toString());

        // Render failure 8 is reported as show_fail with error code "E8".
        presenter.onRenderFailed(8);
        presenter.onDecodeBitmapFailed(9);
        presenter.onFeedbackClick(null, new int[2]);
        presenter.onViewMockEventIntercept(null, 4, true);
        awaitEvent("show_fail", "errorCode", "E8");
        awaitEvent("show_fail", "stage", "5");
        awaitEvent("feedback_click", "bizTraceId", id);
        awaitEvent("mock_click", "clickMockEvent", 4);
        // From here on, starting an activity no app can handle throws; handle runs without a try,
        // so the test passes only if no exception escapes it.
        shadowOf(activity.getApplication()).checkActivities(true);
        new AdHandlerCombination().handle(activity, AdManager.getInstance().getAdContext().getAdData(id));
    }
}
