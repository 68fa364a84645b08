/*
 * Drives TTAdCreator under Robolectric against the CSJ SDK stubs and records every callback in one
 * Listener to compare their order. It checks that ad creation gives null until init succeeds, and
 * that checkConfig needs two content providers and caches its answer per creator. It also takes
 * each ad kind through load, show and its click or close. Ads are shown by attaching their views
 * to the activity, because the stub ads report a show on attach and a close on detach or skip.
 */
package com.ixtavio.mobad.toutiao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.ProviderInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTClientBidding;
import com.ixtavio.mobad.Recorder;
import com.ixtavio.mobad.ad.AdCreator;
import com.ixtavio.mobad.ad.InitListener;
import com.ixtavio.mobad.ad.banner.BannerAd;
import com.ixtavio.mobad.ad.banner.BannerAdListener;
import com.ixtavio.mobad.ad.banner.BannerAdParams;
import com.ixtavio.mobad.ad.interstitial.InterstitialAd;
import com.ixtavio.mobad.ad.interstitial.InterstitialAdListener;
import com.ixtavio.mobad.ad.interstitial.InterstitialVideoAd;
import com.ixtavio.mobad.ad.interstitial.InterstitialVideoAdListener;
import com.ixtavio.mobad.ad.interstitial.InterstitialParams;
import com.ixtavio.mobad.ad.nativead.NativeAdvanceAd;
import com.ixtavio.mobad.ad.nativead.NativeAdvanceAdListener;
import com.ixtavio.mobad.ad.reward.RewardVideoAd;
import com.ixtavio.mobad.ad.reward.RewardVideoAdListener;
import com.ixtavio.mobad.ad.splash.ActivitySplashAd;
import com.ixtavio.mobad.ad.splash.SplashAd;
import com.ixtavio.mobad.ad.splash.SplashAdListener;
import com.ixtavio.mobad.ad.splash.SplashAdParams;
import com.ixtavio.mobad.common.TemplateConfig;
import com.ixtavio.mobad.common.image.ImageLoader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class TTAdCreatorTest {
    /**
     * One recorder is every ad listener and the init listener, so all checks read one call list in
     * order; clear it before any check that counts from the list's start.
     */
    private final Listener listener = new Listener();
    private Activity activity;
    private TTAdCreator creator;

    static class Listener extends Recorder implements BannerAdListener, NativeAdvanceAdListener, RewardVideoAdListener,
            InterstitialAdListener, InterstitialVideoAdListener, SplashAdListener, InitListener {
        @Override public void onReward() { calls.add("[onReward]"); }
        @Override public void onSuccess() { calls.add("[init]"); }
        /**
         * A failure is recorded as its bare message, so a failed init is awaited by the full
         * message text rather than a bracketed name.
         */
        @Override public void onFail(String message) { calls.add(message); }
    }

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        creator = new TTAdCreator(new ImageLoader(activity), new TemplateConfig(), () -> true, listener);
    }

    private void init(String appId, String expected) throws Exception {
        creator.init(activity, appId, "", "", false, listener);
        listener.awaitCall(expected);
    }

    @Test
    public void initStartsTheSdkThenAdsAreCreated() throws Exception {
        assertNull(creator.createBannerAd(activity, "app", "banner", false, new BannerAdParams(), listener));
        // An empty app id makes the stub's TTAdSdk.start fail with code 4000 and "app id is
        // empty", which reaches the listener as this message; creation still gives null
        // afterwards.
        init("", "fail:  code = 4000 msg = app id is empty");
        assertNull(creator.createBannerAd(activity, "app", "banner", false, new BannerAdParams(), listener));
        init("5001", "[init]");
        assertNotNull(creator.createBannerAd(activity, "5001", "banner", false, new BannerAdParams(), listener));
    }

    @Test
    public void checkConfigNeedsBothProvidersAndKeepsItsResult() {
        AdCreator.CheckResult none = creator.checkConfig(activity);
        assertFalse(none.ok);
        assertTrue(none.message.endsWith("multipro.TTMultiProvider"));
        addProvider(".TTMultiProvider");
        // With no provider registered, the multi-process provider is reported first. Adding it
        // leaves this creator's answer unchanged, since it returns the same result object, so a
        // new creator is needed to see the next check.
        assertSame(none, creator.checkConfig(activity));
        TTAdCreator second = new TTAdCreator(null, null, null, listener);
        assertTrue(second.checkConfig(activity).message.endsWith("openadsdk.TTFileProvider"));
        addProvider(".TTFileProvider");
        // Both checks pass once authorities "<package>.TTMultiProvider" and
        // "<package>.TTFileProvider" are registered; the constructor arguments may be null for
        // this check.
        assertTrue(new TTAdCreator(null, null, null, listener).checkConfig(activity).ok);
    }

    private void addProvider(String suffix) {
        ProviderInfo info = new ProviderInfo();
        info.authority = activity.getPackageName() + suffix;
        info.name = "p" + suffix;
        info.packageName = activity.getPackageName();
        shadowOf(activity.getPackageManager()).addOrUpdateProvider(info);
    }

    @Test
    public void eachCreatedAdLoadsAndShows() throws Exception {
        init("5001", "[init]");
        listener.calls.clear();
        // The stub copies this price into the media extra of each ad loaded with code id "banner",
        // and getPrice returns it as 150.
        TTAdNative.PRICES.put("banner", 150);
        BannerAdParams params = new BannerAdParams();
        params.width = 320;
        BannerAd banner = creator.createBannerAd(activity, "5001", "banner", false, params, listener);
        banner.load(1000);
        activity.setContentView(banner.getAdView());
        ((ViewGroup) banner.getAdView()).getChildAt(0).performClick();
        assertEquals("[[onAdReady], [onShow], [onClick]]", listener.calls.toString());
        // The width 320 reaches the stub as the slot's express width, and its render() sets it on
        // the ad view's layout params.
        assertEquals(320, ((ViewGroup) banner.getAdView()).getChildAt(0).getLayoutParams().width);
        assertEquals(150, banner.getPrice());

        assertNull(creator.createNativeAdvanceAd(activity, "5001", "native", 0, 100, listener, null));
        NativeAdvanceAd nativeAd = creator.createNativeAdvanceAd(activity, "5001", "native", 300, 100, listener, null);
        nativeAd.load(1000);
        assertEquals("native", nativeAd.getTitle());
        FrameLayout container = new FrameLayout(activity);
        View title = new View(activity);
        container.addView(title);
        // The container is not attached yet, so the stub defers the show until setContentView
        // attaches it; the click on the title follows.
        nativeAd.registerViewForInteraction(container, Collections.singletonList(title));
        activity.setContentView(container);
        title.performClick();

        RewardVideoAd reward = creator.createRewardVideoAd(activity, "5001", "reward", false, listener);
        ShadowApplication.setProcessName("other");
        // Once the process name is "other" no new reward ad is created, but the one created before
        // still loads and shows.
        assertNull(creator.createRewardVideoAd(activity, "5001", "reward", false, listener));
        reward.load(1000);
        reward.show(activity);
        // Indexes 0 to 2 hold the banner's entries, 3 to 5 the native ad's ready, show and click,
        // and 6 to 9 the reward ad's, whose stub show verifies the reward before closing.
        assertEquals("[[onAdReady], [onShow], [onClick], [onAdReady], [onShow], [onReward], [onClose]]",
                listener.calls.subList(3, 10).toString());

        listener.calls.clear();
        InterstitialAd interstitial = creator.createInterstitialAd(activity, "5001", "interstitial",
                new InterstitialParams(), listener);
        interstitial.load(1000);
        interstitial.show(activity);
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The stub interstitial added its view as the last child of the content frame; removing it
        // detaches the view, which the stub reports as a dismiss, recorded as onClose.
        content.removeViewAt(content.getChildCount() - 1);
        InterstitialVideoAd video = creator.createInterstitialVideoAd(activity, "5001", "video", false, listener);
        video.load(1000);
        video.show(activity);
        assertEquals("[[onAdReady], [onShow], [onClose], [onAdReady], [onShow], [onClose]]", listener.calls.toString());
        listener.calls.clear();
        SplashAdParams splashParams = new SplashAdParams();
        splashParams.timeout = 3000;
        // Passing an Activity picks the overload that gives an ActivitySplashAd; the Context cast
        // below picks the one whose ad is a view.
        ActivitySplashAd splash = creator.createSplashAd(activity, "5001", "splash", splashParams, listener);
        splash.load(3000);
        splash.show(activity);
        assertEquals("[[onAdReady], [onShow]]", listener.calls.toString());
        SplashAd viewSplash = creator.createSplashAd((android.content.Context) activity, "5001", "splash", splashParams, listener);
        viewSplash.load(3000);
        activity.setContentView(viewSplash.getAdView());
        ((ViewGroup) ((ViewGroup) viewSplash.getAdView()).getChildAt(0)).getChildAt(0).performClick();
        assertTrue(listener.has("[onClose]"));
        assertEquals(0, ((ViewGroup) viewSplash.getAdView()).getChildCount());
    }
}
