/*
 * Base for ad types. load marks the ad as loading and calls the subclass's doLoad with a fresh
 * random token. The subclass later calls notifyLoadSuccess or notifyLoadFailed, which set state 2
 * or 3 and tell the listener. Once destroy sets state 5, every notify call is ignored, so a late
 * load result or event never reaches the listener. Price, view and bidding hooks default to zero,
 * null or no action.
 */
package com.ixtavio.mobad.base;

import android.view.View;

import com.ixtavio.mobad.ad.banner.AdEventListener;

import java.util.UUID;

/** An ad's life: 0 new, 1 loading, 2 loaded, 3 failed, 5 destroyed. */
public abstract class BaseAd {
    private final AdEventListener listener;
    /**
     * volatile, so a state written on one thread is read fresh on another.
     */
    private volatile int state;

    public BaseAd(AdEventListener listener) {
        this.listener = listener;
    }

    public boolean load(int timeout) {
        state = 1;
        // Each call gets a fresh UUID token.
        return doLoad(UUID.randomUUID().toString(), timeout);
    }

    public boolean preload() {
        // Unlike load, preload leaves the state unchanged, and the default doPreload returns
        // false.
        return doPreload(UUID.randomUUID().toString());
    }

    protected abstract boolean doLoad(String token, int timeout);

    protected boolean doPreload(String token) {
        return false;
    }

    public int getState() {
        return state;
    }

    /**
     * True only in state 2, so a new, loading, failed or destroyed ad is not loaded.
     */
    public boolean isLoaded() {
        return state == 2;
    }

    public int getEcpm() {
        return 0;
    }

    public void setBidFloor(int bidFloor) {
    }

    public void sendWinNotification(int price) {
    }

    public void sendLossNotification(int errorCode, String message, int ecpm) {
    }

    public void onBiddingEvent(int errorCode, int duration) {
    }

    public void setDisplaySize(int displayWidth, int displayHeight) {
    }

    public void onVisibilityChanged(int visibility) {
    }

    public int getPrice() {
        return 0;
    }

    public int getReturnPrice() {
        return 0;
    }

    public View getAdView() {
        return null;
    }

    public void destroy() {
        state = 5;
    }

    protected void notifyLoadSuccess() {
        if (state != 5) {
            state = 2;
            listener.onAdReady();
        }
    }

    protected void notifyLoadFailed(int code, String message) {
        if (state != 5) {
            state = 3;
            listener.onError(code, message);
        }
    }

    protected void notifyClick() {
        if (state != 5) {
            listener.onClick(0);
        }
    }

    protected void notifyExpose() {
        if (state != 5) {
            listener.onShow("");
        }
    }

    protected void notifyClose() {
        if (state != 5) {
            listener.onClose();
        }
    }
}
