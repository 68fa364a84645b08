/*
 * Contract for a splash ad that exposes its view instead of showing itself, with load, price, bid
 * outcome and destroy.
 */
package com.ixtavio.mobad.ad.splash;

import android.view.View;

public interface SplashAd {
    boolean load(int timeout);

    View getAdView();

    int getPrice();

    void sendWinNotification(int price);

    void sendLossNotification(int errorCode, String message, int ecpm);

    void destroy();
}
