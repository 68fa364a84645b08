/*
 * Loads one native ad through the KS loader, downloads its first image, renders it into a banner
 * template and shows it inside a RelativeLayout that getAdView returns. doLoad sends the request,
 * and its listener rejects empty results, VIP users and a low eCPM. loadImageAndRender then
 * fetches the image and, in a posted runnable, builds a default or styled template, renders the
 * material from buildMaterial and registers the container with the native ad for interaction.
 * TemplateRenderListener swaps the rendered template into the container, and
 * NativeInteractionListener reports clicks and exposures. Most async callbacks return early once
 * getState() is 5, the state in which destroy also stops.
 */
package com.ixtavio.mobad.mobks;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;

import com.kwad.sdk.api.KsImage;
import com.kwad.sdk.api.KsLoadManager;
import com.kwad.sdk.api.KsNativeAd;
import com.kwad.sdk.api.KsScene;
import com.ixtavio.cmn.an.device.screen.DisplayUtil;
import com.ixtavio.cmn.an.log.Logger;
import com.ixtavio.mobad.ad.AdErrors;
import com.ixtavio.mobad.ad.banner.AdEventListener;
import com.ixtavio.mobad.ad.banner.BannerAdParams;
import com.ixtavio.mobad.ad.privacy.ComplianceInfo;
import com.ixtavio.mobad.ad.privacy.PrivacyListener;
import com.ixtavio.mobad.ad.privacy.PrivacyProvider;
import com.ixtavio.mobad.ad.report.AdReporter;
import com.ixtavio.mobad.base.BaseAd;
import com.ixtavio.mobad.common.TemplateConfig;
import com.ixtavio.mobad.common.image.ImageLoader;
import com.ixtavio.mobad.common.util.ThreadUtil;
import com.ixtavio.mobad.common.util.ViewUtil;
import com.ixtavio.mobad.mobks.event.EventParams;
import com.ixtavio.mobad.mobks.loader.KsAdLoader;
import com.ixtavio.mobad.mobks.loader.KsAdLoaderFactory;
import com.ixtavio.mobad.mobks.loader.LoadConfig;
import com.ixtavio.mobad.template.AdTemplate;
import com.ixtavio.mobad.template.banner.DefaultBannerTemplate;
import com.ixtavio.mobad.template.banner.StyleBannerTemplate;
import com.ixtavio.mobad.template.data.AppInfo;
import com.ixtavio.mobad.template.data.MaterialData;
import com.ixtavio.mobad.template.model.TemplateSize;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class KSBannerAd extends BaseAd {
    private static final String LOG_TAG = "ks_KSBannerAd";
    /**
     * Built once from the scene id in the constructor and reused for every loadNativeAd call.
     */
    private final KsScene scene;

    private Context context;
    private AdReporter adReporter;
    private KsAdLoader loadManager;
    private CardType cardType;
    private ImageLoader imageLoader;
    /**
     * The template currently attached to the container. It is replaced only when a newer render
     * succeeds.
     */
    private AdTemplate shownTemplateAd;
    /**
     * The template most recently built by loadImageAndRender. Until its render succeeds it is not
     * in the container, and onRenderFailed destroys it.
     */
    private AdTemplate templateAd;
    private RelativeLayout container;
    private KsNativeAd ksNativeAd;
    private ComplianceInfo complianceInfo;
    private int bidFloor;
    /**
     * Assigned only in the constructor, and only when width and height are both nonzero; otherwise
     * it keeps its default of false.
     */
    private boolean ratioMatched;
    private String posId;
    /**
     * isStyleRatio compares width/height with this value by exact float equality, so only
     * dimensions whose float quotient lands on exactly this value select the styled card.
     */
    private float aspectRatio = 2.9285715F;
    private PrivacyListener privacyListener;
    private TemplateConfig templateConfig;

    public KSBannerAd(Activity activity, String posId, long sceneId, BannerAdParams adParams,
                        PrivacyProvider privacyInfo, AdEventListener adEventListener, ImageLoader imageLoader,
                        TemplateConfig templateConfig, AdReporter adReporter) {
        super(adEventListener);
        context = activity.getApplicationContext();
        this.adReporter = adReporter;
        this.imageLoader = imageLoader;
        this.templateConfig = templateConfig;
        this.posId = posId;
        loadManager = KsAdLoaderFactory.create(adReporter, LoadConfig.create(posId, Long.toString(sceneId)));
        // Short-circuit evaluation runs isStyleRatio only when params exist and both dimensions
        // are nonzero. This keeps a zero height out of the division and leaves ratioMatched
        // untouched otherwise.
        cardType = adParams != null && adParams.height != 0 && adParams.width != 0 &&
                (ratioMatched = isStyleRatio(adParams)) ? CardType.STYLE_CARD : CardType.DEFAULT_CARD;
        if (privacyInfo != null) {
            this.privacyListener = privacyInfo.getPrivacyListener();
        }

        this.scene = new KsScene.Builder(sceneId).build();
        this.container = new RelativeLayout(context);
    }

    private TemplateSize buildAdSize(Context context) {
        int w = DisplayUtil.getScreenWidth(context);
        // The height is 60% of the screen width, truncated by the int cast; for example, a width
        // of 1080 gives a 1080x648 template.
        return new TemplateSize(w, (int) (w * 0.6));
    }

    private boolean isStyleRatio(BannerAdParams adParams) {
        // Both operands are divided as floats. A ratio that differs only by rounding therefore
        // falls back to DEFAULT_CARD.
        return (float) adParams.width / adParams.height == aspectRatio;
    }

    @Override
    public void onBiddingEvent(int errorCode, int duration) {
        //no-op
    }

    @Override
    protected boolean doLoad(final String requestId, int timeout) {
        adReporter.startLoad();
        // Each load starts with a bid floor of 0. A value passed to setBidFloor after this call is
        // what reportExpose later receives.
        bidFloor = 0;
        final long startTime = SystemClock.elapsedRealtime();
        loadManager.loadNativeAd(scene, new KsLoadManager.NativeAdListener() {
            @Override
            public void onError(final int code, final String msg) {
                Logger.debug(LOG_TAG, "KSBannerAd onError msg=" + msg);
                // Reports the elapsed time since the request started, then passes the KS code
                // through KsErrorCodes to get the listener's error code.
                adReporter.reportLoadFailed(posId, requestId, code, SystemClock.elapsedRealtime() - startTime);
                notifyLoadFailed(KsErrorCodes.toAdErrorCode(code), "ks code =" + code + " msg =" + msg);
            }

            @Override
            public void onNativeAdLoad(final List<KsNativeAd> ksNativeAds) {
                Logger.debug(LOG_TAG, "KSBannerAd onFeedAdLoad");
                // The ad was destroyed while the request was in flight. The result is dropped
                // without any report or notification.
                if (getState() == 5) {
                    Logger.warn(LOG_TAG, "onAdLoaded ks banner destroy");
                    return;
                }
                if (ksNativeAds == null || ksNativeAds.isEmpty()) {
                    adReporter.reportLoadFailed(posId, requestId, 10004, SystemClock.elapsedRealtime() - startTime);
                    notifyLoadFailed(10004, "ks Native load null");
                    Logger.warn(LOG_TAG, "ks banner load null");
                    return;
                }

                // Only the first returned ad is used, and it is stored so that getEcpm, the win
                // and loss notifications and rendering all read the same instance.
                ksNativeAd = ksNativeAds.get(0);
                if (ksNativeAd == null) {
                    adReporter.reportLoadFailed(posId, requestId, 10004, SystemClock.elapsedRealtime() - startTime);
                    notifyLoadFailed(10004, "ks banner load null");
                    Logger.warn(LOG_TAG, "ks banner load null");
                    return;
                }

                // When VIP mode applies to this ad type, the load is reported and notified as
                // failure -1, and a separate VIP event is logged.
                if (adReporter.isVipEnabled(2)) {
                    adReporter.reportLoadFailed(posId, requestId, -1, SystemClock.elapsedRealtime() - startTime);
                    adReporter.reportEvent("event_vip_exercise", EventParams.build(posId));
                    notifyLoadFailed(-1, AdErrors.getMessage(-1));
                    Logger.warn(LOG_TAG, "vip is enable");
                    return;
                }
                long eCpmThreshold = adReporter.getEcpmThreshold();
                // A threshold of 0 or less disables the check. With a threshold of 500 and an ad
                // eCPM of 300, the load fails with -1. getEcpm reads the ad stored just above.
                if (eCpmThreshold > 0 && eCpmThreshold > getEcpm()) {

                    Map<String, String> extras = new HashMap<>();
                    extras.put("isBiddingSucWithThreshold", String.valueOf(false));
                    adReporter.reportLoadFailedWithExtras(posId, requestId, -1, SystemClock.elapsedRealtime() - startTime, extras);
                    notifyLoadFailed(-1, AdErrors.getMessage(-1));
                    Logger.warn(LOG_TAG, "price is lower than threshold");
                    return;
                }
                // Kept for openComplianceInfo, which the template's privacy, permission and
                // introduction clicks call after render.
                complianceInfo = new ComplianceInfo(ksNativeAd.getAppPrivacyUrl(), ksNativeAd.getPermissionInfoUrl(), ksNativeAd.getIntroductionInfoUrl());
                loadImageAndRender(requestId, startTime);
            }
        });
        // The request report is sent after loadNativeAd has been called. The method returns true
        // at once, and success or failure reaches the listener later through the notify calls.
        adReporter.reportRequest(context, posId, 2);
        return true;
    }

    private MaterialData buildMaterial(String adLogoUrl) {
        // Returns null when the ad has been cleared, for example by destroy; the template then
        // receives null material.
        if (ksNativeAd == null) {
            Logger.warn(LOG_TAG, "ks BannerAd is null");
            return null;
        }
        MaterialData material = new MaterialData();
        // The cached image path from loadImageAndRender becomes the image, the app name becomes
        // the title, and the close button is always enabled.
        material.setDescription(ksNativeAd.getAdDescription())
                .setTitle(ksNativeAd.getAppName())
                .setImage(adLogoUrl, "")
                .setShowClose(true);
        material.setAdLabel("广告")
                .setButtonText("点击打开");

        // app info is only shown for download-type ads
        if (!TextUtils.isEmpty(ksNativeAd.getAppVersion()) && !TextUtils.isEmpty(ksNativeAd.getCorporationName())
                    && ksNativeAd.getInteractionType() == 1) {
            material.setAppInfo(new AppInfo(ksNativeAd.getAppVersion(), ksNativeAd.getCorporationName()));
        }
        return material;
    }

    @Override
    public void sendWinNotification(int price) {
        if (ksNativeAd != null) {
            // Passes the ad's own eCPM together with the winning price supplied by the caller.
            ksNativeAd.setBidEcpm(ksNativeAd.getECPM(), price);
        }
    }

    @Override
    public void setBidFloor(int bidFloor) {
        this.bidFloor = bidFloor;
    }

    @Override
    public int getEcpm() {
        // Returns 0 when no ad is held, that is before the first load succeeds or after destroy
        // clears the field.
        int eCpm = 0;
        if (ksNativeAd != null) {
            eCpm = ksNativeAd.getECPM();
        }
        Logger.debug(LOG_TAG, "KsNativeAd ecpm:" + eCpm);
        return eCpm;
    }

    /**
     * loadImageAndRender compares the int type of this enum to choose which template class to
     * build.
     */
    public enum CardType {
        DEFAULT_CARD(0),
        STYLE_CARD(1);
        public int type;

        CardType(int type) {
            this.type = type;
        }
    }

    /**
     * One listener is created per render. It carries the requestId and startTime of the load that
     * produced it, so the success or failure reports measure time from that doLoad call.
     */
    private class TemplateRenderListener implements AdTemplate.TemplateListener {
        private KSBannerAd owner;
        private final String requestId;
        private final long startTime;

        public TemplateRenderListener(KSBannerAd owner, String requestId, long startTime) {
            this.owner = owner;
            this.requestId = requestId;
            this.startTime = startTime;
        }

        @Override
        public void onMuteClick(View view, int[] pos) {

        }

        @Override
        public void onCloseClick(View view, int[] pos) {
            if (KSBannerAd.this.getState() == 5) {
                Logger.warn(LOG_TAG, "ks banner onCloseClick is destroy");
                return;
            }
            // Close reports, notifies and empties the container, but does not destroy the
            // templates; that is left to destroy.
            adReporter.reportClose(posId, requestId);
            owner.notifyClose();
            if (container != null) {
                container.removeAllViews();
            }
        }

        @Override
        public void onPrivacyClick(View view, int[] pos) {
            // Argument 0 opens the privacy entry of the compliance info; the permission and
            // introduction clicks below pass 1 and 2.
            KSBannerAd.this.openComplianceInfo(0);
        }

        @Override
        public void onPermissionClick(View view, int[] pos) {
            KSBannerAd.this.openComplianceInfo(1);
        }

        @Override
        public void onIntroductionClick(View view, int[] pos) {
            KSBannerAd.this.openComplianceInfo(2);
        }

        @Override
        public void onVideoProgress(long position, long total) {

        }

        @Override
        public void onShake(int[] pos) {
        }

        @Override
        public void onSlide(int[] pos) {
        }

        @Override
        public void onClick(View view, int[] clickPos) {
        }

        @Override
        public void onButtonClick(View view, int[] clickPos) {
        }

        @Override
        public void onImageClick(View view, int[] clickPos) {
        }

        @Override
        public void onReport(Map<String, String> extra) {
        }

        @Override
        public void onVideoClick(View view, int[] clickPos) {
        }

        @Override
        public void onSkipClick(View view, int[] pos) {
        }

        @Override
        public void onReplayClick(View view, int[] pt) {
        }

        @Override
        public void onInteractionClick(int actionId, int[] pos) {
        }

        @Override
        public void onVideoStateChanged(View view, int actionId, boolean skiped) {
        }

        @Override
        public void onRenderSuccess() {
            if (owner.getState() == 5) {
                Logger.warn(LOG_TAG, "ks banner is destroy");
                return;
            }
            // The previously shown template is destroyed before the new one takes its place, so
            // reloading into the same container does not leak the old template.
            if (shownTemplateAd != null) {
                shownTemplateAd.destroy();
            }
            shownTemplateAd = templateAd;
            if (container.getChildCount() > 0) {
                container.removeAllViews();
            }
            // The template view fills the container's width and wraps its content in height.
            container.addView(shownTemplateAd.getView(), new RelativeLayout.LayoutParams(-1, -2));
            // Success is reported with the elapsed load time and the current eCPM, and only then
            // is the listener notified.
            adReporter.reportLoadSuccess(posId, requestId, SystemClock.elapsedRealtime() - startTime, getEcpm());
            owner.notifyLoadSuccess();
        }

        @Override
        public void onAreaClick(View view, int[] pt, boolean skiped) {

        }

        @Override
        public void onVideoPaused(long position, long total) {

        }

        @Override
        public void onVideoResumed(long position, long total) {

        }

        @Override
        public void onVideoCompleted(long position, long total) {

        }

        @Override
        public void onRenderFailed(int errorCode) {
            if (KSBannerAd.this.getState() == 5) {
                Logger.warn(LOG_TAG, "ks banner onRenderFail is destroy");
                return;
            }
            // Only the pending template is destroyed; a template already shown from an earlier
            // load stays in the container.
            templateAd.destroy();
            adReporter.reportLoadFailed(posId, requestId, -1, SystemClock.elapsedRealtime() - startTime);
            // The template's own error code is kept in the message, while the notified code is -1.
            owner.notifyLoadFailed(-1, "ks code:" + errorCode + " ,msg: render fail");
        }

        @Override
        public void onDownloadProgress(int percent) {
            
        }

        @Override
        public void onDownloadStatusChanged(int status, String packageName) {
            
        }
    }

    /**
     * The clicked and shown flags are per listener, so each registered ad reports its first click
     * and its first exposure as first-time events, and later ones as repeats.
     */
    private class NativeInteractionListener implements KsNativeAd.AdInteractionListener {
        private KSBannerAd owner;
        private final String requestId;
        private boolean clicked;
        private boolean shown;

        public NativeInteractionListener(KSBannerAd owner, String requestId) {
            this.owner = owner;
            this.requestId = requestId;
        }

        @Override
        public void onAdClicked(View content, KsNativeAd ad) {
            if (getState() == 5) {
                Logger.warn(LOG_TAG, "ks banner onBtnClick is destroy");
                return;
            }
            // The container's location and view info go with the click report. The flag is set
            // only after reporting, so the first click sends true.
            adReporter.reportClick(posId, requestId, "", !clicked, ViewUtil.getViewLocation(container), KsReportUtil.getViewInfo(container));
            clicked = true;
            owner.notifyClick();
        }

        @Override
        public void onAdShow(KsNativeAd ksNativeAd) {
            if (getState() == 5) {
                Logger.warn(LOG_TAG, "ks banner onShow is destroy");
                return;
            }
            // The bid floor set for this load is included in the exposure report.
            adReporter.reportExpose(posId, requestId, !shown, bidFloor, KsReportUtil.getViewInfo(container));
            shown = true;
            owner.notifyExpose();
        }

        @Override
        public void onDownloadTipsDialogShow() {

        }

        @Override
        public void onDownloadTipsDialogDismiss() {

        }

        @Override
        public boolean handleDownloadDialog(DialogInterface.OnClickListener onClickListener) {
            return false;
        }
    }

    /**
     * Does nothing after destroy, or when the ad had no compliance info or no privacy listener was
     * supplied.
     */
    private void openComplianceInfo(int type) {
        if (getState() == 5) {
            return;
        }
        if (complianceInfo != null && privacyListener != null) {
            privacyListener.show(context, type, complianceInfo, null);
        }
    }

    public void loadImageAndRender(final String requestId, final long startTime) {
        // A local snapshot keeps the posted runnable working on this ad even if destroy later sets
        // the field to null.
        final KsNativeAd nativeAd = ksNativeAd;
        if (nativeAd == null) {
            adReporter.reportLoadFailed(posId, requestId, 10004, SystemClock.elapsedRealtime() - startTime);
            notifyLoadFailed(10004, "ks banner load null");
            Logger.warn(LOG_TAG, "ks BannerAd is null");
            return;
        }
        String url = "";
        KsImage ksImage;
        // Only the first image of the ad is used. A missing list, a null entry or an empty URL all
        // lead to failure 10004.
        if (nativeAd.getImageList() != null && !nativeAd.getImageList().isEmpty()) {
            ksImage = nativeAd.getImageList().get(0);
            if (ksImage != null) {
                url = ksImage.getImageUrl();
            }
        }
        if (TextUtils.isEmpty(url)) {
            adReporter.reportLoadFailed(posId, requestId, 10004, SystemClock.elapsedRealtime() - startTime);
            notifyLoadFailed(10004, "ks code:10004 ,msg:render failed");
            return;
        }
        final ImageLoader.ImageRequest imageItem = new ImageLoader.ImageRequest(url, "");
        List<ImageLoader.ImageRequest> imageList = new ArrayList<>();
        imageList.add(imageItem);
        imageLoader.loadImages(imageList, new ImageLoader.LoadCallback() {
            @Override
            public void onAllLoaded() {
                // State is checked both here and inside the runnable, because the ad can be
                // destroyed between the image callback and the posted task running.
                if (getState() == 5) {
                    return;
                }
                ThreadUtil.post(new Runnable() {
                    @Override
                    public void run() {
                        if (getState() == 5) {
                            return;
                        }
                        // The local cached file path, rather than the remote URL, is what goes
                        // into the material.
                        String adLogoUrl = imageLoader.getCachedPath(imageItem);
                        if (TextUtils.isEmpty(adLogoUrl)) {
                            adReporter.reportLoadFailed(posId, requestId, 10004, SystemClock.elapsedRealtime() - startTime);
                            notifyLoadFailed(10004, "ks code:10004 ,msg:render failed");
                            return;
                        }
                        View nativeView = null;
                        // CardType was fixed in the constructor, so every load of this instance
                        // uses the same template class.
                        if (cardType.type == CardType.DEFAULT_CARD.type) {
                            final DefaultBannerTemplate defaultTemplate = DefaultBannerTemplate.create(context, buildAdSize(context), 3, templateConfig, false);
                            templateAd = defaultTemplate;
                            nativeView = defaultTemplate.getClickView();
                        } else {
                            final StyleBannerTemplate styleTemplate = StyleBannerTemplate.create(context, buildAdSize(context), 2044, templateConfig, false);
                            templateAd = styleTemplate;
                            nativeView = styleTemplate.getClickView();
                        }
                        // The listener is attached before render, so render success or failure
                        // callbacks reach it.
                        templateAd.setListener(new TemplateRenderListener(KSBannerAd.this, requestId, startTime));
                        templateAd.render(buildMaterial(adLogoUrl));

                        // Both the template's click view and its root view are registered with the
                        // value 2. The container is passed as the ad view whose display drives
                        // onAdShow.
                        Map<View, Integer> clickViews = new HashMap<>();
                        clickViews.put(nativeView, 2);
                        clickViews.put(templateAd.getView(), 2);
                        nativeAd.registerViewForInteraction(null, container, clickViews, new NativeInteractionListener(KSBannerAd.this, requestId));
                    }
                });
            }

            @Override
            public void onStatusChanged(String mediaName, int status) {
            }

            @Override
            public void onSingleFailed(String mediaName) {
            }
        });
    }

    @Override
    public void destroy() {
        // A second destroy call returns at once, so the templates are released only once.
        if (5 == getState()) {
            return;
        }
        super.destroy();
        if (privacyListener != null) {
            privacyListener.release();
        }
        if (templateAd != null) {
            templateAd.destroy();
        }
        if (shownTemplateAd != null) {
            shownTemplateAd.destroy();
        }
        // Clearing the ad makes getEcpm return 0 and turns the win and loss notifications into
        // no-ops.
        ksNativeAd = null;
    }

    @Override
    public void sendLossNotification(int errorCode, String message, int ecpm) {
        if (ksNativeAd != null) {
            // The error code is converted through KsErrorCodes, and the eCPM is wrapped into a
            // reason by KsReportUtil.
            ksNativeAd.reportAdExposureFailed(KsErrorCodes.toExposureFailedStatus(errorCode), KsReportUtil.buildExposureFailedReason(ecpm));
        }
    }

    @Override
    public View getAdView() {
        // The same container, created in the constructor, is returned across reloads, and its
        // child view is swapped when a render succeeds.
        return container;
    }

}
