/*
 * Connects a CSJ rewarded video to the SDK's reward video ad through BaseAd. doLoad requests the
 * ad. The load callbacks keep the ad and report to BaseAd. show registers this object before
 * playing so the show, reward and close callbacks come back here. The listener is also kept in a
 * field so onRewardVerify can call onReward directly. Price and bid notices go to TTAdUtils with
 * the kept ad.
 */
package com.ixtavio.mobad.toutiao;

import android.app.Activity;
import android.content.Context;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTRewardVideoAd;
import com.ixtavio.mobad.ad.reward.RewardVideoAd;
import com.ixtavio.mobad.ad.reward.RewardVideoAdListener;
import com.ixtavio.mobad.base.BaseAd;

import java.util.Map;

public class TTRewardedVideoAd extends BaseAd implements RewardVideoAd, TTAdNative.RewardVideoAdListener,
        TTRewardVideoAd.RewardAdInteractionListener {
    private final String posId;
    private final TTAdNative adNative;
    private final RewardVideoAdListener listener;
    private TTRewardVideoAd videoAd;

    public TTRewardedVideoAd(Context context, String appId, String posId, boolean listOnly, int timeout,
            TTAdNative adNative, RewardVideoAdListener listener, Map<String, String> reportParams) {
        super(listener);
        this.posId = posId;
        this.adNative = adNative;
        this.listener = listener;
    }

    @Override
    protected boolean doLoad(String token, int timeout) {
        adNative.loadRewardVideoAd(new AdSlot.Builder().setCodeId(posId).build(), this);
        return true;
    }

    @Override
    public void onError(int code, String message) {
        notifyLoadFailed(code, message);
    }

    @Override
    public void onRewardVideoAdLoad(TTRewardVideoAd ad) {
        videoAd = ad;
        notifyLoadSuccess();
    }

    @Override
    public void show(Activity activity) {
        // Does nothing unless loaded; the listener is set before playing so no callback is missed.
        if (isLoaded()) {
            videoAd.setRewardAdInteractionListener(this);
            videoAd.showRewardVideoAd(activity);
        }
    }

    @Override
    public void onAdShow() {
        notifyExpose();
    }

    @Override
    public void onRewardVerify(boolean rewardVerify) {
        // Each callback with rewardVerify true calls onReward unless getState() returns 5; a false
        // verification gives no reward.
        if (rewardVerify && getState() != 5) {
            listener.onReward();
        }
    }

    @Override
    public void onAdClose() {
        notifyClose();
    }

    @Override
    public int getPrice() {
        return TTAdUtils.getRewardVideoPrice(videoAd);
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
