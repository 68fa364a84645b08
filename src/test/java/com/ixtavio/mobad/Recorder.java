/*
 * Test double that acts as ad reporter, ad event listener, privacy provider and privacy listener
 * at once, writing each call as one line such as "[request, b1, 1]". Tests assert on those lines
 * with has, or wait for one with awaitCall, which runs the Robolectric main looper until it
 * appears. vip and ecpmThreshold are plain fields that tests set to change what the ad code reads
 * back.
 */
package com.ixtavio.mobad;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.ixtavio.mobad.ad.banner.AdEventListener;
import com.ixtavio.mobad.ad.privacy.ComplianceInfo;
import com.ixtavio.mobad.ad.privacy.PrivacyListener;
import com.ixtavio.mobad.ad.privacy.PrivacyProvider;
import com.ixtavio.mobad.ad.report.AdReporter;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/** The caller's side in tests: reporter, listener and privacy pages, each call kept as a line. */
public class Recorder implements AdReporter, AdEventListener, PrivacyProvider, PrivacyListener {
    /**
     * Lines may be added while a test is reading and waiting on them; tests clear the list to wait
     * for a fresh call.
     */
    public final List<String> calls = new CopyOnWriteArrayList<>();
    /**
     * Returned for every ad source.
     */
    public boolean vip;
    public long ecpmThreshold;

    private void add(Object... values) {
        // deepToString renders nested arrays by content, and maps use their own toString, giving
        // lines like "[event, event_vip_exercise, {pos_id=ks}]".
        calls.add(Arrays.deepToString(values));
    }

    public boolean has(String call) {
        return calls.contains(call);
    }

    /** Runs the main looper until the condition holds (5 s at most). */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        // Checks, idles and sleeps 10 ms up to 500 times; a condition that never holds just
        // returns, so callers assert afterwards, and the last idle runs tasks posted since the
        // final check.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Waits for an exact line, so the expected text must match the rendered form, including
     * brackets.
     */
    public void awaitCall(String call) throws InterruptedException {
        await(() -> has(call));
    }

    @Override public void startLoad() { add("startLoad"); }
    @Override public void reportRequest(Context context, String posId, int adType) { add("request", posId, adType); }
    @Override public void reportLoadSuccess(String posId, String requestId, long costMs, int ecpm) { add("loadSuccess", posId, ecpm); }
    @Override public void reportLoadFailed(String posId, String requestId, int code, long costMs) { add("loadFailed", posId, code); }
    @Override public void reportLoadFailedWithExtras(String posId, String requestId, int code, long costMs, Map<String, String> extras) { add("loadFailed", posId, code, extras); }
    @Override public void reportClick(String posId, String requestId, String area, boolean first, int[] location, String viewInfo) { add("click", posId, first); }
    @Override public void reportExpose(String posId, String requestId, boolean first, int bidFloor, String viewInfo) { add("expose", posId, first); }
    @Override public void reportClose(String posId, String requestId) { add("close", posId); }
    @Override public void reportEvent(String event, Map<String, String> params) { add("event", event, params); }
    @Override public boolean isVipEnabled(int adSource) { return vip; }
    @Override public long getEcpmThreshold() { return ecpmThreshold; }
    /**
     * No extra report parameters are supplied.
     */
    @Override public Map<String, String> getReportParams() { return null; }
    @Override public void onAdReady() { add("onAdReady"); }
    @Override public void onError(int errorCode, String errorMessage) { add("onError", errorCode); }
    @Override public void onClick(long delayMills) { add("onClick"); }
    @Override public void onShow(String adswCode) { add("onShow"); }
    @Override public void onClose() { add("onClose"); }
    /**
     * The privacy listener is this same object, so privacy calls end up in the same list.
     */
    @Override public PrivacyListener getPrivacyListener() { return this; }
    /**
     * Records the page type with the privacy URL of the compliance info.
     */
    @Override public void show(Context context, int type, ComplianceInfo info, Object extra) { add("privacy", type, info.getPrivacyUrl()); }
    @Override public void release() { add("release"); }
}
