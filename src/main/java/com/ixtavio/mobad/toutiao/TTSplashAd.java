/*
 * Loads a CSJ splash and hosts it in a FrameLayout made at construction. That container serves
 * both as the embeddable ad view and as the overlay added to an activity. The load counts as
 * successful only on render success: the splash view is then placed in the container and this
 * object becomes its event listener. Show, click and close go to BaseAd, and close also empties
 * the container.
 */
package com.ixtavio.mobad.toutiao;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.CSJSplashAd;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.ixtavio.mobad.ad.splash.ActivitySplashAd;
import com.ixtavio.mobad.ad.splash.SplashAd;
import com.ixtavio.mobad.ad.splash.SplashAdListener;
import com.ixtavio.mobad.ad.splash.SplashAdParams;
import com.ixtavio.mobad.base.BaseAd;

import java.util.Map;

/** A CSJ splash: its view in the ad view, or shown over an activity. */
public class TTSplashAd extends BaseAd implements SplashAd, ActivitySplashAd, TTAdNative.CSJSplashAdListener,
        CSJSplashAd.SplashAdListener {
    private final String posId;
    private final int timeout;
    private final TTAdNative adNative;
    private final FrameLayout container;
    private CSJSplashAd splashAd;

    public TTSplashAd(Context context, String appId, String posId, int timeout, SplashAdParams params,
            TTAdNative adNative, SplashAdListener listener, Map<String, String> reportParams) {
        super(listener);
        this.posId = posId;
        this.timeout = timeout;
        this.adNative = adNative;
        container = new FrameLayout(context);
    }

    @Override
    protected boolean doLoad(String token, int timeout) {
        // Sends the timeout given to the constructor to CSJ, not the timeout passed to doLoad.
        adNative.loadSplashAd(new AdSlot.Builder().setCodeId(posId).build(), this, this.timeout);
        return true;
    }

    @Override
    public void onError(int code, String message) {
        notifyLoadFailed(code, message);
    }

    @Override
    public void onSplashRenderSuccess(CSJSplashAd ad) {
        splashAd = ad;
        ad.setSplashAdListener(this);
        // The view is added before success is reported, so the container is already filled when
        // listeners hear of the load.
        container.addView(ad.getSplashView());
        notifyLoadSuccess();
    }

    @Override
    public View getAdView() {
        // Returns the container even before a load; it stays empty until render success.
        return container;
    }

    @Override
    public void show(Activity activity) {
        if (isLoaded()) {
            // Both -1 values are MATCH_PARENT, so the container covers the activity's content.
            // Nothing happens before the ad is loaded.
            activity.addContentView(container, new ViewGroup.LayoutParams(-1, -1));
        }
    }

    @Override
    public void onSplashAdShow(CSJSplashAd ad) {
        notifyExpose();
    }

    @Override
    public void onSplashAdClick(CSJSplashAd ad) {
        notifyClick();
    }

    @Override
    public void onSplashAdClose(CSJSplashAd ad, int closeType) {
        notifyClose();
        // Close is reported first, then the splash view is removed; the container stays wherever
        // it was added, now empty.
        container.removeAllViews();
    }

    @Override
    public int getPrice() {
        return TTAdUtils.getSplashPrice(splashAd);
    }

    @Override
    public void sendWinNotification(int price) {
        TTAdUtils.notifyWin(splashAd);
    }

    @Override
    public void sendLossNotification(int errorCode, String message, int ecpm) {
        TTAdUtils.notifyLoss(splashAd, errorCode);
    }
}
