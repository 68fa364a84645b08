/*
 * Connects a CSJ full-screen video ad to the SDK's interstitial video ad through BaseAd. doLoad
 * asks TTAdNative for the ad and returns right away. The result comes back through onError or
 * onFullScreenVideoAdLoad, which keeps the ad and reports the load state to BaseAd. show registers
 * this object as the interaction listener before playing, so expose and close reach BaseAd. Price
 * and bid notices go to TTAdUtils with the kept ad, which is null until a load succeeds.
 */
package com.ixtavio.mobad.toutiao;

import android.app.Activity;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTFullScreenVideoAd;
import com.ixtavio.mobad.ad.interstitial.InterstitialVideoAd;
import com.ixtavio.mobad.ad.interstitial.InterstitialVideoAdListener;
import com.ixtavio.mobad.base.BaseAd;

import java.util.Map;

public class TTInterstitialVideoAd extends BaseAd implements InterstitialVideoAd, TTAdNative.FullScreenVideoAdListener,
        TTFullScreenVideoAd.FullScreenVideoAdInteractionListener {
    private final String posId;
    private final TTAdNative adNative;
    private TTFullScreenVideoAd videoAd;

    public TTInterstitialVideoAd(Activity activity, String appId, String posId, boolean listOnly, int timeout,
            TTAdNative adNative, InterstitialVideoAdListener listener, Map<String, String> reportParams) {
        super(listener);
        this.posId = posId;
        this.adNative = adNative;
    }

    @Override
    protected boolean doLoad(String token, int timeout) {
        adNative.loadFullScreenVideoAd(new AdSlot.Builder().setCodeId(posId).build(), this);
        // True only means the request was sent; success or failure arrives later through the
        // callbacks.
        return true;
    }

    @Override
    public void onError(int code, String message) {
        notifyLoadFailed(code, message);
    }

    @Override
    public void onFullScreenVideoAdLoad(TTFullScreenVideoAd ad) {
        videoAd = ad;
        notifyLoadSuccess();
    }

    @Override
    public void show(Activity activity) {
        // Does nothing unless BaseAd counts the ad as loaded.
        if (isLoaded()) {
            // The interaction listener is set before showing, so the show and close callbacks come
            // back to this object.
            videoAd.setFullScreenVideoAdInteractionListener(this);
            videoAd.showFullScreenVideoAd(activity);
        }
    }

    @Override
    public void onAdShow() {
        notifyExpose();
    }

    @Override
    public void onAdClose() {
        notifyClose();
    }

    @Override
    public int getPrice() {
        return TTAdUtils.getFullScreenVideoPrice(videoAd);
    }

    @Override
    public void sendWinNotification(int price) {
        TTAdUtils.notifyWin(videoAd);
    }

    @Override
    public void sendLossNotification(int errorCode, String message, int ecpm) {
        TTAdUtils.notifyLoss(videoAd, errorCode);
    }
}
