package com.kwad.sdk.api;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the Kuaishou SDK's load manager: answers a load with the native ads that a test or
 * the example handed to it for the scene's pos id, else with KS's "no ad" error.
 */
public class KsLoadManager {
    private final Map<Long, List<KsNativeAd>> nativeAds = new ConcurrentHashMap<>();

    public void putNativeAds(long posId, List<KsNativeAd> ads) {
        nativeAds.put(posId, ads);
    }

    public void loadNativeAd(KsScene scene, NativeAdListener listener) {
        // Answers synchronously, and each put serves one load, while the SDK loads from the
        // network.
        List<KsNativeAd> ads = nativeAds.remove(scene.getPosId());
        if (ads == null) {
            listener.onError(40003, "no ad");
        } else {
            listener.onNativeAdLoad(ads);
        }
    }

    public interface NativeAdListener {
        void onError(int code, String msg);

        void onNativeAdLoad(List<KsNativeAd> ads);
    }
}
