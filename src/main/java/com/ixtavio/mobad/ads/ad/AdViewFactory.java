/*
 * Builds a banner controller for a loaded ad, or returns null when the ad data is null. Only the
 * host's context, the placement, response, session, ad context, bridge and listener are handed to
 * the controller.
 */
package com.ixtavio.mobad.ads.ad;

import android.os.Bundle;

import com.ixtavio.mobad.AdHost;
import com.ixtavio.mobad.ad.banner.AdEventListener;
import com.ixtavio.mobad.ads.AdSession;
import com.ixtavio.mobad.ads.ad.banner.BannerContainerController;
import com.ixtavio.mobad.ads.ad.banner.BannerController;
import com.ixtavio.mobad.core.AdContext;
import com.ixtavio.mobad.core.AdData;
import com.ixtavio.mobad.core.AdResponse;
import com.ixtavio.mobad.core.template.TemplateBridge;

public class AdViewFactory {

    public static BannerController createBannerController(AdHost host, String posId, AdResponse response,
            AdData adData, AdSession session, AdContext adContext, TemplateBridge bridge, AdEventListener listener,
            Bundle extras) {
        // Callers must handle the null controller that results.
        if (adData == null) {
            return null;
        }
        return new BannerContainerController(host.getContext(), posId, response, session, adContext, bridge, listener);
    }
}
