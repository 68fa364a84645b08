/*
 * Contract for a splash ad shown in an activity: load it, show it, report its price and bid
 * outcome, and destroy it.
 */
package com.ixtavio.mobad.ad.splash;

import android.app.Activity;

public interface ActivitySplashAd {
    boolean load(int timeout);

    void show(Activity activity);

    int getPrice();

    void sendWinNotification(int price);

    void sendLossNotification(int errorCode, String message, int ecpm);

    void destroy();
}
