/*
 * Adapts the SDK to the app's AdCreator interface. init records the app id, builds an SDK config
 * whose data carries the personal-ads choice from the privacy controller, and posts an InitTask
 * that later fills adSdk. Each factory that builds an ad returns null until adSdk is set, and
 * otherwise wraps a native-ad object made by adSdk for that app and placement id, together with
 * the shared reporter's params. checkConfig separately verifies, once per instance, that the
 * manifest declares the two content providers the SDK needs.
 */
package com.ixtavio.mobad.toutiao;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.SystemClock;

import com.bytedance.sdk.openadsdk.TTAdConfig;
import com.ixtavio.cmn.an.log.Logger;
import com.ixtavio.mobad.ad.AdCreator;
import com.ixtavio.mobad.ad.InitListener;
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
import com.ixtavio.mobad.ad.report.AdReporter;
import com.ixtavio.mobad.ad.reward.RewardVideoAd;
import com.ixtavio.mobad.ad.reward.RewardVideoAdListener;
import com.ixtavio.mobad.ad.splash.ActivitySplashAd;
import com.ixtavio.mobad.ad.splash.SplashAd;
import com.ixtavio.mobad.ad.splash.SplashAdListener;
import com.ixtavio.mobad.ad.splash.SplashAdParams;
import com.ixtavio.mobad.base.utils.ProviderUtils;
import com.ixtavio.mobad.common.TemplateConfig;
import com.ixtavio.mobad.common.image.ImageLoader;
import com.ixtavio.mobad.common.util.ThreadUtil;
import com.ixtavio.mobad.tt.sdk.TTAdParams;
import com.ixtavio.mobad.tt.sdk.TTSdkLoader;

import org.json.JSONArray;
import org.json.JSONObject;

public class TTAdCreator extends AdCreator.Base {
    private AdPrivacyController privacyController;
    private AdCreator.CheckResult providerCheck;
    private String appId;
    /**
     * Null until InitTask's success callback assigns it; package-private so that task can write
     * it.
     */
    TTSdkLoader adSdk;
    /**
     * Shared with InitTask, which passes it to the SDK's init and start calls, and handed to every
     * ad this creator builds.
     */
    AdReporter adReporter;
    /**
     * Passed as the load timeout to interstitial and interstitial video ads; read as milliseconds,
     * 600000 is ten minutes.
     */
    private final int defaultTimeoutMs = 600000;
    private final int splashTimeoutMs = 600000;
    private final int rewardTimeoutMs = 600000;
    private ImageLoader imageLoader;
    private TemplateConfig templateConfig;

    public TTAdCreator(ImageLoader imageLoader, TemplateConfig templateConfig, AdPrivacyController
            adPrivacyController, AdReporter adReporter) {
        this.adReporter = adReporter;
        this.imageLoader = imageLoader;
        this.templateConfig = templateConfig;
        privacyController = adPrivacyController;
    }

    /**
     * Builds the one-entry JSON array the SDK config takes as data, for example
     * [{"name":"personal_ads_type","value":"1"}] when limiting is on and "0" in the value
     * otherwise.
     */
    private static String buildPersonalAdsJson(boolean limitPersonalAds) {

        JSONObject object;
        String personalAdsJson = "";
        try {
            JSONArray personalAdsJArr = new JSONArray();
            object = new JSONObject();
            object.put("name", "personal_ads_type");
            if (limitPersonalAds) {
                object.put("value", "1");
            } else {
                object.put("value", "0");
            }
            personalAdsJArr.put(object);
            personalAdsJson = personalAdsJArr.toString();

        } catch (Exception e) {
            Logger.warn("TTAdCreator", "", e);
        }

        return personalAdsJson;
    }

    @Override
    public BannerAd createBannerAd(Activity activity, String appId, String posId, boolean listOnly,
            BannerAdParams params, BannerAdListener listener) {
        Logger.debug("TTAdCreator", "createBannerAd:" + posId);
        // The SDK has not finished starting, or failed to start, so no ad can be built.
        if (adSdk == null) {
            return null;
        }
        return new TTBannerAd(activity, appId, posId, adSdk.createAdNative(activity, adReporter,
                TTAdParams.of(appId, posId)), listOnly, params, listener, privacyController, imageLoader,
                templateConfig, adReporter.getReportParams());
    }

    @Override
    public void destroy() {

    }

    @Override
    public void init(Context context, String appId, String posId, String userTags, boolean listOnly,
            InitListener initListener) {
        this.appId = appId;
        // A null privacy controller counts as not limiting personal ads, so the value becomes "0".
        TTAdConfig config = new TTAdConfig.Builder().appId(appId)
                .data(buildPersonalAdsJson(privacyController != null && privacyController.isLimitPersonalAds()))
                .build();
        // appId is saved before the task is posted because createNativeAdvanceAd later passes it
        // along with its own appId argument.
        ThreadUtil.post(new InitTask(this, context, config, SystemClock.elapsedRealtime(), initListener));
    }

    @Override
    public NativeAdvanceAd createNativeAdvanceAd(Context context, String appId, String posId, int width, int height,
                                                               NativeAdvanceAdListener l,
                                                               AdPrivacyController privacyController) {
        Logger.debug("TTAdCreator", "createNativeAdvanceAd posid:" + posId + ", imgHeight:" + height + ",imgWidth:" + width);
        if (adSdk == null) {
            return null;
        }
        // A zero or negative image size yields no ad at all rather than an error.
        if (height <= 0 || width <= 0) return null;
        // Height is passed before width here, and both the per-call appId and the app id saved by
        // init are given to the ad.
        return new TTNativeAdvanceAd(context, appId, posId, adSdk.createAdNative(context, adReporter,
                TTAdParams.of(appId, posId)), height, width, this.appId, l, privacyController,
                adReporter.getReportParams());
    }

    @Override
    public NativeAd createNativeAd(Context context, String appId, String posId, NativeAdListener
            listener) {
        // Plain native ads are not supported by this creator; callers always get null.
        return null;
    }

    @Override
    public RewardVideoAd createRewardVideoAd(Context context, String appId, String posId, boolean listOnly,
            RewardVideoAdListener videoListener) {
        Logger.debug("TTAdCreator", "create reward video posId:" + posId + ", " + adSdk + "," + context);
        if (adSdk == null || context == null) {
            return null;
        }

        // If ProcessChecker rejects the context, the method logs a warning and returns null
        // instead of creating the reward ad.
        if (!ProcessChecker.isCurrentProcess(context)) {
            Logger.warn("TTAdCreator", "trans process not current process");
            return null;
        }
        // The native object is built from the application context rather than the given context,
        // and the ad gets rewardTimeoutMs as its timeout.
        return new TTRewardedVideoAd(context, appId, posId, listOnly, rewardTimeoutMs, adSdk.createAdNative(context
                .getApplicationContext(), adReporter, TTAdParams.of(appId, posId)), videoListener,
                adReporter.getReportParams());
    }

    @Override
    public InterstitialAd createInterstitialAd(Activity context, String appId, String posId,
                                                                             InterstitialParams params,
            InterstitialAdListener l) {
        Logger.debug("TTAdCreator", "createInterstitialAd:" + posId);
        if (adSdk == null) {
            return null;
        }
        return new TTInterstitialAd(context, appId, posId, defaultTimeoutMs, adSdk.createAdNative(context, adReporter,
                TTAdParams.of(appId, posId)), l, adReporter.getReportParams());
    }

    @Override
    public InterstitialVideoAd createInterstitialVideoAd(Activity context, String appId, String posId,
            boolean listOnly, InterstitialVideoAdListener listener) {
        Logger.debug("TTAdCreator", "createInterstitialVideoAd:" + posId);
        if (adSdk == null) {
            return null;
        }
        return new TTInterstitialVideoAd(context, appId, posId, listOnly, defaultTimeoutMs, adSdk
                .createAdNative(context.getApplicationContext(), adReporter, TTAdParams.of(appId, posId)), listener,
                adReporter.getReportParams());
    }


    @Override
    public ActivitySplashAd createSplashAd(Activity context, String appId, String posId, SplashAdParams params,
            SplashAdListener callback) {
        Logger.debug("TTAdCreator", "createSplashAd:" + posId + "," + adSdk + "," + params);
        if (adSdk == null) {
            return null;
        }
        // Splash ads take their timeout from params, so a null params yields no ad.
        if (params == null) {
            return null;
        }
        // The same TTSplashAd type serves both overloads; only the static type of the first
        // argument differs.
        return new TTSplashAd(context, appId, posId, params.timeout, params, adSdk.createAdNative(context,
                adReporter, TTAdParams.of(appId, posId)), callback, adReporter.getReportParams());
    }

    @Override
    public SplashAd createSplashAd(Context context, String appId, String posId, SplashAdParams params,
            SplashAdListener callback) {
        Logger.debug("TTAdCreator", "createSplashAd:" + posId + "," + adSdk + "," + params);
        if (adSdk == null) {
            return null;
        }
        if (params == null) {
            return null;
        }
        return new TTSplashAd(context, appId, posId, params.timeout, params, adSdk.createAdNative(context,
                adReporter, TTAdParams.of(appId, posId)), callback, adReporter.getReportParams());
    }

    @Override
    public AdCreator.CheckResult checkConfig(Context context) throws IllegalStateException {
        // The provider check result is cached after the first call.
        if (this.providerCheck != null) {
            return this.providerCheck;
        }
        String packageName = context.getPackageName();
        Uri multiProviderUri = Uri.parse("content://" + packageName + ".TTMultiProvider");
        // A failure is cached as well, so a missing provider is reported by every later call
        // without checking again.
        if (!ProviderUtils.hasProvider(context, multiProviderUri)) {
            this.providerCheck = new AdCreator.CheckResult(false, "has not config provider in " +
                    "manifest: com.bytedance.sdk.openadsdk.multipro.TTMultiProvider");
            return this.providerCheck;
        } else {
            Uri fileProviderUri = Uri.parse("content://" + packageName + ".TTFileProvider");
            if (!ProviderUtils.hasProvider(context, fileProviderUri)) {
                this.providerCheck = new AdCreator.CheckResult(false, "has not config provider in manifest: " +
                        "com.bytedance.sdk.openadsdk.TTFileProvider");
                return this.providerCheck;
            }
        }

        // Success is recorded only when both providers are found, with an empty message.
        this.providerCheck = new AdCreator.CheckResult(true, "");
        return this.providerCheck;
    }

    @Override
    public TemplateAd createTemplateAd(Context context, TemplateAdListener
            listener, String appId, String posId, TemplateAdEventListener eventListener) {
        // Template ads are not supported by this creator; callers always get null.
        return null;
    }
}
