/*
 * Requests an interaction express ad through the banner's loading path, then maps the express-ad
 * callbacks onto the interstitial contract. Finishing the render reports the load as successful,
 * and dismissal reports a close. show puts the loaded ad over the caller's activity, so it only
 * works after render success has marked it loaded.
 */
package com.ixtavio.mobad.toutiao;

import android.app.Activity;
import android.view.View;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTNativeExpressAd;
import com.ixtavio.mobad.ad.interstitial.InterstitialAd;
import com.ixtavio.mobad.ad.interstitial.InterstitialAdListener;

import java.util.Map;

/** A CSJ express interstitial: loaded like the banner, shown over the activity. */
public class TTInterstitialAd extends TTBannerAd implements InterstitialAd,
        TTNativeExpressAd.AdInteractionListener {

    public TTInterstitialAd(Activity activity, String appId, String posId, int timeout, TTAdNative adNative,
            InterstitialAdListener listener, Map<String, String> reportParams) {
        super(activity, posId, adNative, 0, 0, listener);
    }

    @Override
    void load(AdSlot slot) {
        // Overrides the banner's request so the same slot asks for an interaction express ad, with
        // this object receiving the load result.
        adNative.loadInteractionExpressAd(slot, this);
    }

    @Override
    public void onRenderSuccess(View view, float width, float height) {
        // The load counts as successful only once the express ad has rendered, not when the SDK
        // first returns it.
        notifyLoadSuccess();
    }

    @Override
    public void onAdDismiss() {
        // Dismissing the interstitial is reported to the listener as a close.
        notifyClose();
    }

    @Override
    public void show(Activity activity) {
        // A call before loading has finished does nothing rather than failing.
        if (isLoaded()) {
            expressAd.showInteractionExpressAd(activity);
        }
    }
}
