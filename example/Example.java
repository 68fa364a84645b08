/*
 * Runs five scenarios in sequence inside one Robolectric test, all on a single built Activity. The
 * scenarios are a KS banner fed from preloaded native ads, a CSJ banner made through TTAdCreator,
 * network-call statistics driven by hand through NetworkStatEventListener, a banner from the
 * library's own ad service backed by a local AdServer, and a cloud-config read through a local
 * ConfigGateway. Every result is printed through print. Background work is given time with
 * waitFor, which keeps idling the main looper while real time passes. The KS and own-service
 * banners share one listener and one reporter, which print ad events as they arrive.
 */
import android.app.Activity;
import android.content.Context;
import android.util.Base64;
import android.view.ViewGroup;

import com.bytedance.sdk.openadsdk.TTAdNative;
import com.heytap.gateway.ConfigGateway;
import com.heytap.nearx.cloudconfig.CloudConfigCtrl;
import com.heytap.nearx.cloudconfig.anotation.Config;
import com.heytap.nearx.cloudconfig.impl.AreaHostImpl;
import com.heytap.nearx.okhttp3.Address;
import com.heytap.nearx.okhttp3.Call;
import com.heytap.nearx.okhttp3.Connection;
import com.heytap.nearx.okhttp3.HttpUrl;
import com.heytap.nearx.okhttp3.Protocol;
import com.heytap.nearx.okhttp3.Request;
import com.heytap.nearx.okhttp3.Response;
import com.heytap.nearx.okhttp3.Route;
import com.heytap.nearx.taphttp.statitics.HttpStatHelper;
import com.heytap.okhttp.extension.NetworkStatEventListener;
import com.ixtavio.mobad.ad.InitListener;
import com.ixtavio.mobad.ad.banner.AdEventListener;
import com.ixtavio.mobad.ad.banner.BannerAd;
import com.ixtavio.mobad.ad.banner.BannerAdListener;
import com.ixtavio.mobad.ad.banner.BannerAdParams;
import com.ixtavio.mobad.ad.report.AdReporter;
import com.ixtavio.mobad.ads.AdManager;
import com.ixtavio.mobad.ads.AdOptions;
import com.ixtavio.mobad.ads.AdSession;
import com.ixtavio.mobad.common.TemplateConfig;
import com.ixtavio.mobad.common.image.ImageLoader;
import com.ixtavio.mobad.mobks.KSBannerAd;
import com.ixtavio.mobad.toutiao.TTAdCreator;
import com.ixtavio.server.AdServer;
import com.kwad.sdk.api.KsAdSDK;
import com.kwad.sdk.api.KsImage;
import com.kwad.sdk.api.KsNativeAd;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.Collections;
import java.time.Duration;
import java.util.Map;

import kotlin.Unit;

/** One short run of each part of the library, as an app would use it; prints what came back. */
@RunWith(RobolectricTestRunner.class)
public class Example {
    /**
     * setup() takes the Activity through create, start and resume. Its files dir holds the test
     * image, and each banner scenario in turn sets its view as the content.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * Each scenario replaces the content view set by the one before. ownBanner and cloudConfig
     * each stop the local server they started before the next scenario begins.
     */
    @Test
    public void run() throws Exception {
        kuaishouBanner();
        csjBanner();
        networkStats();
        ownBanner();
        cloudConfig();
    }

    /**
     * The configId and type here match the entry that cloudConfig puts into the gateway with
     * put("greeting", 2, ...).
     */
    @Config(configId = "greeting", type = 2)
    public interface Greeting {
        String text();
    }

    /**
     * Joins the values with single spaces after the tag, so print("a", 1) writes "example: a 1",
     * and every output line can be picked out by its prefix.
     */
    private static void print(Object... values) {
        StringBuilder line = new StringBuilder("example:");
        for (Object value : values) {
            line.append(' ').append(value);
        }
        System.out.println(line);
    }

    /**
     * Idles the main looper every 10 ms until the wall-clock deadline passes. This lets posted
     * main-thread callbacks run while background threads do real work. With millis of 0 or less
     * the loop body never runs.
     */
    private static void waitFor(long millis) throws InterruptedException {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
    }

    /**
     * Prints each ad event; the KS banner and the own-service banner share it.
     */
    private final AdEventListener listener = new AdEventListener() {
        @Override public void onAdReady() { print("onAdReady"); }
        @Override public void onError(int errorCode, String errorMessage) { print("onError", errorCode, errorMessage); }
        @Override public void onClick(long delayMills) { print("onClick"); }
        @Override public void onShow(String adswCode) { print("onShow"); }
        @Override public void onClose() { print("onClose"); }
    };

    /**
     * Prints requests, load results, clicks and exposures and ignores the other reports. It
     * reports VIP as off, an ECPM threshold of 0, and no extra report params.
     */
    private final AdReporter reporter = new AdReporter() {
        @Override public void startLoad() { }
        @Override public void reportRequest(Context context, String posId, int adType) { print("request", posId); }
        @Override public void reportLoadSuccess(String posId, String requestId, long costMs, int ecpm) { print("load success", posId, ecpm); }
        @Override public void reportLoadFailed(String posId, String requestId, int code, long costMs) { print("load failed", posId, code); }
        @Override public void reportLoadFailedWithExtras(String posId, String requestId, int code, long costMs, Map<String, String> extras) { }
        @Override public void reportClick(String posId, String requestId, String area, boolean first, int[] location, String viewInfo) { print("click", posId); }
        @Override public void reportExpose(String posId, String requestId, boolean first, int bidFloor, String viewInfo) { print("expose", posId, viewInfo); }
        @Override public void reportClose(String posId, String requestId) { }
        @Override public void reportEvent(String event, Map<String, String> params) { }
        @Override public boolean isVipEnabled(int adSource) { return false; }
        @Override public long getEcpmThreshold() { return 0; }
        @Override public Map<String, String> getReportParams() { return Collections.emptyMap(); }
    };

    /**
     * Decodes AdServer.PNG with flags 0 (Base64.DEFAULT) and writes it to ad.png, overwriting any
     * earlier copy. It returns a file: URI, which ImageLoader can open through URL just like an
     * http url.
     */
    private String writeImage() throws Exception {
        File file = new File(activity.getFilesDir(), "ad.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(Base64.decode(AdServer.PNG, 0));
        }
        return file.toURI().toString();
    }

    /**
     * Preloads one native ad with an ECPM of 120 under id 1L and builds a KSBannerAd with that
     * same id. The banner gets 500 ms to load and render before its view is attached and its
     * children are counted.
     */
    private void kuaishouBanner() throws Exception {
        KsNativeAd ad = new KsNativeAd();
        ad.appName = "Kuaishou example";
        ad.adDescription = "a banner from the KS stand-in";
        ad.ecpm = 120;
        ad.imageList = Collections.singletonList(new KsImage(writeImage()));
        KsAdSDK.getLoadManager().putNativeAds(1L, Collections.singletonList(ad));
        KSBannerAd banner = new KSBannerAd(activity, "ks-pos", 1L, null, null, listener,
                new ImageLoader(activity), new TemplateConfig(), reporter);
        banner.load(3000);
        waitFor(500);
        // The cast assumes getAdView returns a ViewGroup; the view is attached before its children
        // are counted.
        activity.setContentView(banner.getAdView());
        print("KS banner rendered views:", ((ViewGroup) banner.getAdView()).getChildCount());
        banner.destroy();
    }

    /**
     * Starts the CSJ SDK with app id "5001" and waits 100 ms for the init callback. It then sets a
     * price of 260 for "csj-banner", and creates, loads and prices a banner of 600 by 150.
     */
    private void csjBanner() throws Exception {
        TTAdCreator creator = new TTAdCreator(new ImageLoader(activity), new TemplateConfig(), null, reporter);
        creator.init(activity, "5001", "", "", false, new InitListener() {
            @Override public void onSuccess() { print("CSJ SDK started"); }
            @Override public void onFail(String message) { print("CSJ SDK failed:", message); }
        });
        waitFor(100);
        // The price is put in place before the banner is created and loaded.
        TTAdNative.PRICES.put("csj-banner", 260);
        BannerAdParams params = new BannerAdParams();
        params.width = 600;
        params.height = 150;
        BannerAd banner = creator.createBannerAd(activity, "5001", "csj-banner", false, params, new BannerAdListener() {
            @Override public void onAdReady() { print("CSJ banner ready"); }
            @Override public void onError(int errorCode, String errorMessage) { print("CSJ banner error", errorCode); }
            @Override public void onClick(long delayMills) { print("CSJ banner clicked"); }
            @Override public void onShow(String adswCode) { print("CSJ banner shown"); }
            @Override public void onClose() { }
        });
        banner.load(3000);
        activity.setContentView(banner.getAdView());
        print("CSJ banner price:", banner.getPrice());
        banner.destroy();
    }

    /**
     * Feeds one call's events to the listener in the order OkHttp emits them. Between events it
     * advances the system clock by 12 ms across DNS, 30 ms across connect and 40 ms between
     * request headers and response headers.
     */
    private void networkStats() {
        // HttpStatHelper takes a Kotlin function, so the Java lambda must return Unit.INSTANCE.
        NetworkStatEventListener listener = new NetworkStatEventListener(null, null, new HttpStatHelper(stat -> {
            print("call stat:", stat.getCommonStat().getHost(), stat.getCommonStat().getPath(),
                    "dns", stat.getHttpStat().getDnsTimes(), "connect", stat.getHttpStat().getConnectTimes(),
                    "headers", stat.getHttpStat().getResponseHeaderTimes(), stat.getCommonStat().getProtocol(),
                    "ip", stat.getCommonStat().getTargetIp(), "success", stat.getCommonStat().isSuccess());
            return Unit.INSTANCE;
        }));
        final Request request = new Request(new HttpUrl("https://localhost/config"), 1);
        // The Call only answers request(), returning the same request for every event.
        Call call = new Call() {
            @Override public Request request() { return request; }
        };
        InetSocketAddress address = new InetSocketAddress("127.0.0.1", 443);
        listener.callStart(call);
        listener.dnsStart(call, "localhost");
        ShadowSystemClock.advanceBy(Duration.ofMillis(12));
        listener.dnsEnd(call, "localhost", Collections.singletonList(address.getAddress()));
        listener.connectStart(call, address, Proxy.NO_PROXY);
        ShadowSystemClock.advanceBy(Duration.ofMillis(30));
        listener.connectEnd(call, address, Proxy.NO_PROXY, Protocol.HTTP_2);
        // The connection's route reuses the address given to dnsEnd and connectStart.
        listener.connectionAcquired(call, new Connection(new Route(new Address(1), address, 0), Protocol.HTTP_2));
        listener.requestHeadersStart(call);
        ShadowSystemClock.advanceBy(Duration.ofMillis(40));
        listener.responseHeadersStart(call);
        listener.responseHeadersEnd(call, new Response(200));
        listener.callEnd(call);
    }

    /**
     * Points the shared AdManager at a local AdServer and loads a banner for "own-banner" with a
     * fixed session. It waits 1000 ms for the load and another 300 ms after the view is attached,
     * then prints the price and what the server received.
     */
    private void ownBanner() throws Exception {
        AdServer server = new AdServer();
        // Init runs before the banner is built, so the banner's load targets this server's url.
        AdManager.getInstance().init(activity, server.getUrl());
        com.ixtavio.mobad.ads.ad.banner.BannerAd banner = new com.ixtavio.mobad.ads.ad.banner.BannerAd(
                () -> activity, listener, "own-banner", null, null, reporter, new AdSession() {
                    @Override public String getUserId() { return "user-1"; }
                    @Override public String getExtraInfo() { return ""; }
                    @Override public String getChannel() { return "example"; }
                    @Override public String getAdParams(int adType) { return ""; }
                }, new AdOptions());
        banner.load(3000);
        waitFor(1000);
        activity.setContentView(banner.getAdView());
        waitFor(300);
        print("own banner price:", banner.getPrice(), "server got:", server.received);
        banner.destroy();
        server.stop();
    }

    /**
     * Serves "greeting" of type 2 from a local gateway and builds a CloudConfigCtrl whose area
     * host is that gateway. It then reads the text through the Greeting proxy.
     */
    private void cloudConfig() throws Exception {
        ConfigGateway gateway = new ConfigGateway();
        gateway.put("greeting", 2, "hello from the config gateway");
        CloudConfigCtrl ctrl = new CloudConfigCtrl.Builder().setProductId("example")
                .setAreaHost(new AreaHostImpl(gateway.getUrl())).setInterceptor(null, Greeting.class).build(activity);
        // Polls up to 100 times, 20 ms apart (about 2 s). It stops early once the ctrl reports it
        // is initialized, and after the last try the read happens anyway.
        for (int i = 0; i < 100 && !ctrl.isInitialized(); i++) {
            waitFor(20);
        }
        print("cloud config greeting:", ctrl.getServiceFor(Greeting.class).text());
        gateway.stop();
    }
}
