/*
 * Contract for a reward video ad: load it with a timeout, show it in an activity, report its price
 * and bid outcome, and destroy it.
 */
package com.ixtavio.mobad.ad.reward;

import android.app.Activity;

public interface RewardVideoAd {
    boolean load(int timeout);

    void show(Activity activity);

    int getPrice();

    void sendWinNotification(int price);

    void sendLossNotification(int errorCode, String message, int ecpm);

    void destroy();
}
