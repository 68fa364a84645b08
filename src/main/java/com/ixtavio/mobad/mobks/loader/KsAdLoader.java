/*
 * Sends native ad loads for one position to the KS SDK. It logs the position and scene ids from
 * its LoadConfig, then passes the scene and listener to the load manager.
 */
package com.ixtavio.mobad.mobks.loader;

import com.ixtavio.cmn.an.log.Logger;
import com.kwad.sdk.api.KsAdSDK;
import com.kwad.sdk.api.KsLoadManager;
import com.kwad.sdk.api.KsScene;

/** Hands native ad loads on to the Kuaishou SDK's load manager. */
public class KsAdLoader {
    private final LoadConfig config;

    KsAdLoader(LoadConfig config) {
        this.config = config;
    }

    public void loadNativeAd(KsScene scene, KsLoadManager.NativeAdListener listener) {
        Logger.debug("ks_KsAdLoader", "loadNativeAd posId:" + config.posId + ", sceneId:" + config.sceneId);
        KsLoadManager loadManager = KsAdSDK.getLoadManager();
        // If the KS SDK gives no load manager yet, the listener gets error -1 at once and no load
        // is made.
        if (loadManager == null) {
            listener.onError(-1, "ks sdk not ready");
            return;
        }
        loadManager.loadNativeAd(scene, listener);
    }
}
