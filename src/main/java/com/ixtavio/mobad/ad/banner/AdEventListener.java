/*
 * Callbacks for an ad's events: ready, error with code and message, click with a delay, show, and
 * close.
 */
package com.ixtavio.mobad.ad.banner;

public interface AdEventListener {
    void onAdReady();

    void onError(int errorCode, String errorMessage);

    void onClick(long delayMills);

    void onShow(String adswCode);

    void onClose();
}
