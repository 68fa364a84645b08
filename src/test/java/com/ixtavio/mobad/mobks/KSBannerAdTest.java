/*
 * Robolectric tests of the KS banner ad against a fake KS SDK whose load manager returns the
 * native ads queued for a position. Each test builds one native ad with an ecpm of 300, app
 * details, a privacy URL and an image written to a local file. A banner is loaded with the
 * Recorder in its listener, reporter and privacy roles, and the tests check the recorded calls,
 * the template view built for the ad, and the bid fields written back to the native ad.
 */
package com.ixtavio.mobad.mobks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.ixtavio.mobad.Recorder;
import com.ixtavio.mobad.ad.banner.BannerAdParams;
import com.ixtavio.mobad.common.TemplateConfig;
import com.ixtavio.mobad.common.image.ImageLoader;
import com.ixtavio.server.AdServer;
import com.kwad.sdk.api.KsAdSDK;
import com.kwad.sdk.api.KsImage;
import com.kwad.sdk.api.KsNativeAd;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class KSBannerAdTest {
    /**
     * Position under which native ads are queued in the fake load manager; the banner's reported
     * pos id is "ks".
     */
    private static final long POS = 7001;
    private final Recorder recorder = new Recorder();
    private Activity activity;
    private KsNativeAd ad;

    /**
     * Writes AdServer.PNG decoded from Base64 to a file and returns its file URI, so image loading
     * reads from disk.
     */
    public static String writeImage(Activity activity) throws Exception {
        File file = new File(activity.getFilesDir(), "ad.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(Base64.decode(AdServer.PNG, 0));
        }
        return file.toURI().toString();
    }

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        ad = new KsNativeAd();
        ad.appName = "app";
        ad.ecpm = 300;
        ad.appVersion = "1.0";
        ad.corporationName = "corp";
        ad.interactionType = 1;
        ad.appPrivacyUrl = "https://privacy";
        // One image, which must load for the banner to render.
        ad.imageList = Collections.singletonList(new KsImage(writeImage(activity)));
    }

    private KSBannerAd load(BannerAdParams params, String expected) throws Exception {
        // The same Recorder fills three roles, so all calls land in one list in call order.
        KSBannerAd banner = new KSBannerAd(activity, "ks", POS, params, recorder, recorder,
                new ImageLoader(activity), new TemplateConfig(), recorder);
        // Loads with a 1000 ms timeout and waits for the expected call.
        banner.load(1000);
        recorder.awaitCall(expected);
        return banner;
    }

    private KSBannerAd loaded() throws Exception {
        // Queued before each load, since a load with nothing queued fails.
        KsAdSDK.getLoadManager().putNativeAds(POS, Collections.singletonList(ad));
        return load(null, "[onAdReady]");
    }

    private int bodyOrientation(KSBannerAd banner) {
        // The template is the ad view's first child, and its first child is the body layout whose
        // orientation depends on the size.
        ViewGroup template = (ViewGroup) ((ViewGroup) banner.getAdView()).getChildAt(0);
        return ((LinearLayout) template.getChildAt(0)).getOrientation();
    }

    @Test
    public void loadRendersTheTemplateForTheSize() throws Exception {
        KSBannerAd banner = loaded();
        // The request is reported with ad type 2, and load success with the ad's ecpm of 300.
        assertTrue(recorder.has("[request, ks, 2]"));
        assertTrue(recorder.has("[loadSuccess, ks, 300]"));
        assertTrue(banner.isLoaded());
        assertEquals(LinearLayout.HORIZONTAL, bodyOrientation(banner));

        // A 410 x 140 size lays the body out vertically, while the default size gives horizontal.
        BannerAdParams params = new BannerAdParams();
        params.width = 410;
        params.height = 140;
        KsAdSDK.getLoadManager().putNativeAds(POS, Collections.singletonList(ad));
        // Cleared so awaitCall waits for this load's onAdReady, not the earlier one.
        recorder.calls.clear();
        assertEquals(LinearLayout.VERTICAL, bodyOrientation(load(params, "[onAdReady]")));
    }

    @Test
    public void showClickAndCloseAreReported() throws Exception {
        KSBannerAd banner = loaded();
        activity.setContentView(banner.getAdView());
        // Attaching the view reports the first exposure and onShow.
        assertTrue(recorder.has("[expose, ks, true]"));
        assertTrue(recorder.has("[onShow]"));
        View template = ((ViewGroup) banner.getAdView()).getChildAt(0);
        // Climbs from the first body child to the nearest clickable view.
        View tapped = ((ViewGroup) ((ViewGroup) template).getChildAt(0)).getChildAt(0);
        while (!tapped.isClickable()) {
            tapped = (View) tapped.getParent();
        }
        // The first click is reported with first = true and the second, on the template, with
        // first = false.
        tapped.performClick();
        template.performClick();
        assertTrue(recorder.has("[click, ks, true]"));
        assertTrue(recorder.has("[click, ks, false]"));
        assertTrue(recorder.has("[onClick]"));
        // View 2 closes the ad, reports the close and empties the ad view.
        banner.getAdView().findViewById(2).performClick();
        assertTrue(recorder.has("[close, ks]"));
        assertTrue(recorder.has("[onClose]"));
        assertEquals(0, ((ViewGroup) banner.getAdView()).getChildCount());
    }

    @Test
    public void complianceLinksShowThePrivacyPages() throws Exception {
        KSBannerAd banner = loaded();
        // Views 4 to 6 show privacy page types 0, 1 and 2, each with the ad's privacy URL.
        for (int id = 4; id <= 6; id++) {
            banner.getAdView().findViewById(id).performClick();
        }
        assertTrue(recorder.has("[privacy, 0, https://privacy]"));
        assertTrue(recorder.has("[privacy, 1, https://privacy]"));
        assertTrue(recorder.has("[privacy, 2, https://privacy]"));
    }

    @Test
    public void refusalsEndInOnError() throws Exception {
        load(null, "[onError, 10004]"); // KS has no ad
        // The load failure is reported with 40003, while the listener still gets 10004.
        assertTrue(recorder.has("[loadFailed, ks, 40003]"));

        // An empty ad list fails with 10004 in both places.
        KsAdSDK.getLoadManager().putNativeAds(POS, Collections.<KsNativeAd>emptyList());
        recorder.calls.clear();
        load(null, "[onError, 10004]");
        assertTrue(recorder.has("[loadFailed, ks, 10004]"));

        // Missing images and an unreadable image path also end in onError 10004.
        ad.imageList = null;
        KsAdSDK.getLoadManager().putNativeAds(POS, Collections.singletonList(ad));
        recorder.calls.clear();
        load(null, "[onError, 10004]");

        ad.imageList = Collections.singletonList(new KsImage("file:/no/such/image.png"));
        KsAdSDK.getLoadManager().putNativeAds(POS, Collections.singletonList(ad));
        recorder.calls.clear();
        load(null, "[onError, 10004]");
        assertTrue(recorder.has("[loadFailed, ks, 10004]"));

        // With VIP enabled the load ends in -1 and a VIP event carrying the pos id.
        recorder.vip = true;
        KsAdSDK.getLoadManager().putNativeAds(POS, Collections.singletonList(ad));
        recorder.calls.clear();
        load(null, "[onError, -1]");
        assertTrue(recorder.has("[event, event_vip_exercise, {pos_id=ks}]"));

        recorder.vip = false;
        // A threshold of 301 is above the ad's ecpm of 300, so the load fails with -1 and never
        // reaches onAdReady.
        recorder.ecpmThreshold = 301;
        KsAdSDK.getLoadManager().putNativeAds(POS, Collections.singletonList(ad));
        recorder.calls.clear();
        load(null, "[onError, -1]");
        assertTrue(recorder.has("[loadFailed, ks, -1, {isBiddingSucWithThreshold=false}]"));
        assertFalse(recorder.has("[onAdReady]"));
    }

    @Test
    public void biddingAndDestroy() throws Exception {
        KSBannerAd banner = loaded();
        // A win at 250 writes the ad's own ecpm of 300 as bidEcpm and 250 as bidPrice.
        banner.sendWinNotification(250);
        assertEquals(300, ad.bidEcpm);
        assertEquals(250, ad.bidPrice);
        // A loss writes status 2, with 400 as the winning ecpm.
        banner.sendLossNotification(1, "", 400);
        assertEquals(2, ad.exposureFailedStatus);
        assertEquals(400, ad.exposureFailedReason.winEcpm);
        View template = ((ViewGroup) banner.getAdView()).getChildAt(0);

        // Destroy records release and empties the template.
        banner.destroy();
        assertTrue(recorder.has("[release]"));
        assertEquals(0, ((ViewGroup) template).getChildCount());
        recorder.calls.clear();
        // After destroy, a click or attaching the view again records nothing.
        template.performClick();
        activity.setContentView(banner.getAdView());
        assertTrue(recorder.calls.isEmpty());
    }
}
