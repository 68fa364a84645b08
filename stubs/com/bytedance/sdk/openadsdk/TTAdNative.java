package com.bytedance.sdk.openadsdk;

import android.content.Context;
import android.text.TextUtils;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the CSJ SDK's ad loader: answers each load with an ad made from its AdSlot, or an
 * error when the SDK has not started or the slot has no code id.
 */
public class TTAdNative {
    /** The bid price the stand-in puts in the media extra of a code id's ads, as a test or the example sets it. */
    public static final Map<String, Object> PRICES = new ConcurrentHashMap<>();
    private final Context context;

    TTAdNative(Context context) {
        this.context = context;
    }

    private static boolean accepts(AdSlot slot, CommonListener listener) {
        if (!TTAdSdk.isSdkReady()) {
            listener.onError(4000, "sdk not started");
            return false;
        }
        if (TextUtils.isEmpty(slot.codeId)) {
            listener.onError(40006, "code id is empty");
            return false;
        }
        return true;
    }

    public void loadBannerExpressAd(AdSlot slot, NativeExpressAdListener listener) {
        if (accepts(slot, listener)) {
            listener.onNativeExpressAdLoad(Collections.singletonList(new TTNativeExpressAd(context, slot)));
        }
    }

    public void loadInteractionExpressAd(AdSlot slot, NativeExpressAdListener listener) {
        loadBannerExpressAd(slot, listener);
    }

    public void loadFeedAd(AdSlot slot, FeedAdListener listener) {
        if (accepts(slot, listener)) {
            listener.onFeedAdLoad(Collections.singletonList(new TTFeedAd(slot)));
        }
    }

    public void loadRewardVideoAd(AdSlot slot, RewardVideoAdListener listener) {
        if (accepts(slot, listener)) {
            listener.onRewardVideoAdLoad(new TTRewardVideoAd(slot));
        }
    }

    public void loadFullScreenVideoAd(AdSlot slot, FullScreenVideoAdListener listener) {
        if (accepts(slot, listener)) {
            listener.onFullScreenVideoAdLoad(new TTFullScreenVideoAd(slot));
        }
    }

    public void loadSplashAd(AdSlot slot, CSJSplashAdListener listener, int timeout) {
        if (accepts(slot, listener)) {
            listener.onSplashRenderSuccess(new CSJSplashAd(context, slot));
        }
    }

    public interface CommonListener {
        void onError(int code, String message);
    }

    public interface NativeExpressAdListener extends CommonListener {
        void onNativeExpressAdLoad(List<TTNativeExpressAd> ads);
    }

    public interface FeedAdListener extends CommonListener {
        void onFeedAdLoad(List<TTFeedAd> ads);
    }

    public interface RewardVideoAdListener extends CommonListener {
        void onRewardVideoAdLoad(TTRewardVideoAd ad);
    }

    public interface FullScreenVideoAdListener extends CommonListener {
        void onFullScreenVideoAdLoad(TTFullScreenVideoAd ad);
    }

    public interface CSJSplashAdListener extends CommonListener {
        void onSplashRenderSuccess(CSJSplashAd ad);
    }
}
