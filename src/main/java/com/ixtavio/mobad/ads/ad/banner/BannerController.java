/*
 * Contract for a banner's view, rendering, events, status, visibility, price, return price and
 * destruction.
 */
package com.ixtavio.mobad.ads.ad.banner;

import android.view.View;

public interface BannerController {
    View getView();

    void onEvent(int code, String message, int extra);

    void render();

    void onStatus(int status);

    void destroy();

    void onVisibilityChanged(int visibility);

    int getPrice();

    int getReturnPrice();
}
