package com.bytedance.sdk.openadsdk;

import android.app.Activity;

/** Stand-in for the CSJ SDK's reward video: shown, played to its end at once (the reward verified), closed. */
public class TTRewardVideoAd extends TTClientBidding {
    private RewardAdInteractionListener listener;

    TTRewardVideoAd(AdSlot slot) {
        super(slot);
    }

    public void setRewardAdInteractionListener(RewardAdInteractionListener listener) {
        this.listener = listener;
    }

    public void showRewardVideoAd(Activity activity) {
        listener.onAdShow();
        listener.onRewardVerify(true);
        listener.onAdClose();
    }

    public interface RewardAdInteractionListener {
        void onAdShow();

        void onRewardVerify(boolean rewardVerify);

        void onAdClose();
    }
}
