/*
 * Ad event callbacks, plus one callback for the reward.
 */
package com.ixtavio.mobad.ad.reward;

import com.ixtavio.mobad.ad.banner.AdEventListener;

public interface RewardVideoAdListener extends AdEventListener {
    void onReward();
}
