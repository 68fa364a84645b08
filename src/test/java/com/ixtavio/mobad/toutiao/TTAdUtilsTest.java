/*
 * Checks TTAdUtils' static helpers against the stub SDK: reading a full screen video's bid price
 * from its media extra, building the cTransport parameter from a view, and reporting bidding wins
 * and losses on an ad.
 */
package com.ixtavio.mobad.toutiao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTAdConfig;
import com.bytedance.sdk.openadsdk.TTFullScreenVideoAd;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class TTAdUtilsTest {

    /**
     * The stub loader calls back before loadFullScreenVideoAd returns, so the reference is already
     * set; on a load error it stays null.
     */
    private static TTFullScreenVideoAd loadAd(Activity activity, String codeId) {
        AtomicReference<TTFullScreenVideoAd> ad = new AtomicReference<>();
        TTAdSdk.getAdManager().createAdNative(activity).loadFullScreenVideoAd(new AdSlot.Builder().setCodeId(codeId)
                .build(), new TTAdNative.FullScreenVideoAdListener() {
            @Override public void onFullScreenVideoAdLoad(TTFullScreenVideoAd loaded) { ad.set(loaded); }
            @Override public void onError(int code, String message) { }
        });
        return ad.get();
    }

    @Test
    public void priceTransportAndBidding() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The stub loader answers every load with error 4000 until init has set an app id and
        // start has run.
        TTAdSdk.init(activity, new TTAdConfig.Builder().appId("5001").build());
        TTAdSdk.start(new TTAdSdk.Callback() {
            @Override public void success() { }
            @Override public void fail(int code, String msg) { }
        });
        TTAdNative.PRICES.put("priced", 320);
        TTAdNative.PRICES.put("text", "320");
        assertEquals(320, TTAdUtils.getFullScreenVideoPrice(loadAd(activity, "priced")));
        // Only a numeric price counts: the string "320", a code id with no price and a null ad all
        // give 0.
        assertEquals(0, TTAdUtils.getFullScreenVideoPrice(loadAd(activity, "text")));
        assertEquals(0, TTAdUtils.getFullScreenVideoPrice(loadAd(activity, "unpriced")));
        assertEquals(0, TTAdUtils.getFullScreenVideoPrice(null));

        View view = new View(activity);
        view.setAlpha(0.5f);
        assertEquals("transparency-0.5;coverRatio-100", TTAdUtils.buildTransportParams(view).get("cTransport"));

        TTFullScreenVideoAd ad = loadAd(activity, "priced");
        TTAdUtils.notifyWin(ad);
        assertTrue(ad.won);
        // Each pair is the reason passed to notifyLoss and the reason string the stub ad then
        // holds; for example, 1 becomes "102".
        int[][] reasons = {{2, 2}, {1, 102}, {7, 1}};
        for (int[] reason : reasons) {
            TTAdUtils.notifyLoss(ad, reason[0]);
            assertFalse(ad.won);
            assertEquals(String.valueOf(reason[1]), ad.lossReason);
        }
    }
}
