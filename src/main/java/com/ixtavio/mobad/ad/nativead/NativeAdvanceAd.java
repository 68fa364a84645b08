/*
 * Contract for a native ad: load it with a timeout, read its title and description, bind a
 * container and click views, report its price and bid outcome, and destroy it.
 */
package com.ixtavio.mobad.ad.nativead;

import android.view.View;
import android.view.ViewGroup;

import java.util.List;

public interface NativeAdvanceAd {
    boolean load(int timeout);

    String getTitle();

    String getDescription();

    void registerViewForInteraction(ViewGroup container, List<View> clickViews);

    int getPrice();

    void sendWinNotification(int price);

    void sendLossNotification(int errorCode, String message, int ecpm);

    void destroy();
}
