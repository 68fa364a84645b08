/*
 * Loads one banner ad for a position id and shows it inside a FrameLayout container owned by this
 * object. doLoad sends an AdRequest through AdRequestHandler. On success, AdViewFactory builds a
 * BannerController; its view is attached to the container on a task posted through ThreadUtil, and
 * only then is it rendered and success notified. Controller events come back through eventListener
 * and become BaseAd notifications. destroy releases the request handler and, on a posted task,
 * clears the container and destroys the controller.
 */
package com.ixtavio.mobad.ads.ad.banner;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import com.ixtavio.cmn.an.log.Logger;
import com.ixtavio.mobad.ad.banner.AdEventListener;
import com.ixtavio.mobad.ad.report.AdReporter;
import com.ixtavio.mobad.ads.AdOptions;
import com.ixtavio.mobad.ads.AdSession;
import com.ixtavio.mobad.ads.AdUtils;
import com.ixtavio.mobad.ads.AdManager;
import com.ixtavio.mobad.ads.AdRequestHandler;
import com.ixtavio.mobad.ads.ad.AdViewFactory;
import com.ixtavio.mobad.ads.ad.WebHandler;
import com.ixtavio.mobad.AdHost;
import com.ixtavio.mobad.core.AdData;
import com.ixtavio.mobad.core.AdRequest;
import com.ixtavio.mobad.core.AdRequestConfig;
import com.ixtavio.mobad.core.AdResponse;
import com.ixtavio.mobad.core.template.TemplateBridge;
import com.ixtavio.mobad.base.BaseAd;
import com.ixtavio.mobad.common.util.ThreadUtil;
import com.ixtavio.process.bridge.filter.ServerFilter;

public class BannerAd extends BaseAd {
    private static final String TAG = "Ads-Banner";
    private AdHost host;
    private Context context;

    private final String posId;
    private AdReporter reporter;
    private AdRequestHandler requestHandler;
    private BannerController bannerController;
    private FrameLayout container;

    private AdSession session;
    private AdOptions options;
    private Bundle extras;
    private TemplateBridge templateBridge;
    /**
     * Forwards controller events to BaseAd notifications. The ready event is ignored, and the
     * click delay and show code are dropped.
     */
    private AdEventListener eventListener = new AdEventListener() {
        @Override
        public void onAdReady() {

        }

        @Override
        public void onError(int errorCode, String errorMessage) {
            BannerAd.this.notifyLoadFailed(errorCode, errorMessage);
        }

        @Override
        public void onClick(long delayMills) {
            BannerAd.this.notifyClick();
        }

        @Override
        public void onShow(String adswCode) {
            BannerAd.this.notifyExpose();
        }

        @Override
        public void onClose() {
            BannerAd.this.notifyClose();
        }
    };

    public BannerAd(AdHost host,
                    AdEventListener listener,
                    String posId,
                    ServerFilter serverFilter,
                    Bundle extras,
                    AdReporter reporter,
                    AdSession session,
                    AdOptions options){
        super(listener);
        this.host = host;
        this.context = host.getContext();
        this.posId = posId;
        this.reporter = reporter;
        this.session = session;
        this.options = options;
        // Released in destroy, after the BaseAd destroy call.
        this.requestHandler = new AdRequestHandler(host.getContext(), reporter, posId);

        this.extras = extras;
        AdRequestConfig adRequestConfig =
                new AdRequestConfig(context, extras);
        adRequestConfig.setServerFilter(serverFilter);
        // The WebHandler built here from the extras and the server filter is the bridge handed to
        // each controller that doLoad creates.
        templateBridge = new WebHandler(adRequestConfig, this.options);
        // Created once, so getAdView returns this same container even before any load; loaded ad
        // views are placed inside it.
        container = new FrameLayout(host.getContext());
    }

    @Override
    public void setDisplaySize(int displayWidth, int displayHeight) {
    }

    @Override
    public void destroy() {
        // A call while the state is 5 returns at once and releases nothing.
        if(getState() == 5){
            return;
        }
        super.destroy();
        requestHandler.release();
        // The controller reference is checked inside the posted task because it is assigned only
        // after a successful load.
        ThreadUtil.post(new Runnable() {
            @Override
            public void run() {
                container.removeAllViews();
                if(bannerController != null){
                    bannerController.destroy();
                }
            }
        });
    }

    @Override
    protected boolean doPreload(String token) {
        // Preloading is not supported, so false is always returned.
        return false;
    }

    @Override
    protected boolean doLoad(String token, int timeout){
        Logger.debug(TAG, "doLoad");
        reporter.startLoad();
        // Built from the token and timeout plus session values; getAdParams is called with 4.
        AdRequest adRequest = new AdRequest(
                token,
                posId,
                AdUtils.SOURCE_TYPE,
                timeout,
                session.getUserId(),
                session.getExtraInfo(),
                session.getChannel(),
                session.getAdParams(4),
                AdUtils.getSessionData(session));
        // The outcome arrives through this listener; doLoad returns true right after starting the
        // request.
        requestHandler.load(adRequest, new AdRequestHandler.AdLoadListener() {
            @Override
            public void onFail(int errorCode, String errorMessage) {
                Logger.debug(TAG, "load ad fail ", errorCode, errorMessage);
                notifyLoadFailed(errorCode, errorMessage);
            }

            @Override
            public void onSuccess(AdResponse response, AdData adData) {
                Logger.debug(TAG, "load ad succ ", response, adData);
                // The factory may return null, which ends as a load failure with code -1.
                bannerController = AdViewFactory.createBannerController(host,
                        posId,
                        response,
                        adData,
                        session,
                        AdManager.getInstance().getAdContext(),
                        templateBridge,
                        eventListener,
                        extras);
                if(bannerController != null){
                    ThreadUtil.post(new Runnable() {
                        @Override
                        public void run() {
                            // The state is checked again because destroy can run between this
                            // callback and the posted task; in that case neither success nor
                            // failure is notified.
                            if(getState() == 5){
                                Logger.debug(TAG, "load ad destroy");
                                return;
                            }
                            // Render and the success notification happen only after the view is
                            // attached; a null view ends as a failure with code -1.
                            if(attachView(bannerController.getView())){
                                bannerController.render();
                                notifyLoadSuccess();
                            }else{
                                Logger.debug(TAG, "load ad succ but show fail");
                                notifyLoadFailed(-1, "render but null view");
                            }
                        }
                    });
                }else{
                    Logger.debug(TAG, "load ad succ but transform fail");
                    notifyLoadFailed(-1, "unknown error.");
                }
            }
        });
        return true;
    }

    private boolean attachView(View view){
        if(view == null){
            return false;
        }
        // If the view is already a child, nothing changes. Otherwise the container is cleared
        // first, so it holds a single child that fills it.
        if(container.indexOfChild(view) < 0){
            container.removeAllViews();
            container.addView(view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        }
        return true;
    }

    @Override
    public void onVisibilityChanged(int visibility) {
        // Forwarded only once a controller exists; earlier calls are dropped.
        if (bannerController != null) {
            bannerController.onVisibilityChanged(visibility);
        }
    }

    @Override
    public int getPrice() {
        // Until the ad is loaded and a controller exists, the price from BaseAd is returned;
        // getReturnPrice follows the same rule.
        if(!isLoaded()){
            return super.getPrice();
        }
        return bannerController == null ? super.getPrice() : bannerController.getPrice();
    }

    @Override
    public int getReturnPrice() {
        if(!isLoaded()){
            return super.getReturnPrice();
        }
        return bannerController == null ? super.getReturnPrice() : bannerController.getReturnPrice();
    }

    @Override
    public View getAdView() {
        return container;
    }
}
