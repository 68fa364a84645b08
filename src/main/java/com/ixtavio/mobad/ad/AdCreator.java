/*
 * The contract that one ad network's adapter fulfils. init sets it up with an app id, a placement
 * id and a listener, and checkConfig reports whether that setup is usable. Each create method
 * builds one ad format, bound to a Context or an Activity and reporting through its own listener.
 */
package com.ixtavio.mobad.ad;

import android.app.Activity;
import android.content.Context;

import com.ixtavio.mobad.ad.banner.BannerAd;
import com.ixtavio.mobad.ad.banner.BannerAdListener;
import com.ixtavio.mobad.ad.banner.BannerAdParams;
import com.ixtavio.mobad.ad.interstitial.InterstitialAd;
import com.ixtavio.mobad.ad.interstitial.InterstitialAdListener;
import com.ixtavio.mobad.ad.interstitial.InterstitialParams;
import com.ixtavio.mobad.ad.interstitial.InterstitialVideoAd;
import com.ixtavio.mobad.ad.interstitial.InterstitialVideoAdListener;
import com.ixtavio.mobad.ad.nativead.NativeAd;
import com.ixtavio.mobad.ad.nativead.NativeAdListener;
import com.ixtavio.mobad.ad.nativead.NativeAdvanceAd;
import com.ixtavio.mobad.ad.nativead.NativeAdvanceAdListener;
import com.ixtavio.mobad.ad.nativead.TemplateAd;
import com.ixtavio.mobad.ad.nativead.TemplateAdEventListener;
import com.ixtavio.mobad.ad.nativead.TemplateAdListener;
import com.ixtavio.mobad.ad.privacy.AdPrivacyController;
import com.ixtavio.mobad.ad.reward.RewardVideoAd;
import com.ixtavio.mobad.ad.reward.RewardVideoAdListener;
import com.ixtavio.mobad.ad.splash.ActivitySplashAd;
import com.ixtavio.mobad.ad.splash.SplashAd;
import com.ixtavio.mobad.ad.splash.SplashAdListener;
import com.ixtavio.mobad.ad.splash.SplashAdParams;

/** Creates one ad network's ads. */
public interface AdCreator {
    void init(Context context, String appId, String posId, String userTags, boolean listOnly, InitListener initListener);

    /**
     * May throw IllegalStateException instead of returning a failing CheckResult, so callers must
     * handle both outcomes.
     */
    CheckResult checkConfig(Context context) throws IllegalStateException;

    /**
     * Banner ads need an Activity rather than just a Context, as do both interstitial kinds and
     * one splash overload.
     */
    BannerAd createBannerAd(Activity activity, String appId, String posId, boolean listOnly, BannerAdParams params,
            BannerAdListener listener);

    NativeAdvanceAd createNativeAdvanceAd(Context context, String appId, String posId, int width, int height,
            NativeAdvanceAdListener l, AdPrivacyController privacyController);

    NativeAd createNativeAd(Context context, String appid, String posId, NativeAdListener listener);

    TemplateAd createTemplateAd(Context context, TemplateAdListener listener, String appId, String posId,
            TemplateAdEventListener iosListener);

    RewardVideoAd createRewardVideoAd(Context context, String appId, String posId, boolean listOnly,
            RewardVideoAdListener videoListener);

    InterstitialAd createInterstitialAd(Activity context, String appId, String posId, InterstitialParams params,
            InterstitialAdListener l);

    InterstitialVideoAd createInterstitialVideoAd(Activity context, String appId, String posId, boolean listOnly,
            InterstitialVideoAdListener listener);

    /**
     * Overloads resolve by static type: an argument typed Activity selects this method and yields
     * an ActivitySplashAd, while one typed Context yields a SplashAd.
     */
    ActivitySplashAd createSplashAd(Activity context, String appId, String posId, SplashAdParams operator,
            SplashAdListener callback);

    SplashAd createSplashAd(Context context, String appId, String posId, SplashAdParams operator,
            SplashAdListener callback);

    void destroy();

    /**
     * Declares no members of its own, so a subclass still implements every method.
     */
    abstract class Base implements AdCreator {
    }

    /**
     * The immutable outcome of checkConfig: an ok flag plus a message, both fixed at construction.
     */
    class CheckResult {
        public final boolean ok;
        public final String message;

        public CheckResult(boolean ok, String message) {
            this.ok = ok;
            this.message = message;
        }
    }
}
