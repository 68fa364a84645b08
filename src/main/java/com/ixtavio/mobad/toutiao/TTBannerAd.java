/*
 * Loads one CSJ express banner for a position through TTAdNative and shows it inside a FrameLayout
 * that this class owns. doLoad requests the given size for both image and express view. The load
 * callback takes the first ad, listens to it and renders it. Only a successful render puts its
 * view in the container and reports load success. Load errors, clicks and exposures go to BaseAd's
 * notify methods, while price and win or loss notices go to the express ad through TTAdUtils.
 */
package com.ixtavio.mobad.toutiao;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTNativeExpressAd;
import com.ixtavio.mobad.ad.AdErrors;
import com.ixtavio.mobad.ad.banner.AdEventListener;
import com.ixtavio.mobad.ad.banner.BannerAd;
import com.ixtavio.mobad.ad.banner.BannerAdListener;
import com.ixtavio.mobad.ad.banner.BannerAdParams;
import com.ixtavio.mobad.ad.privacy.AdPrivacyController;
import com.ixtavio.mobad.base.BaseAd;
import com.ixtavio.mobad.common.TemplateConfig;
import com.ixtavio.mobad.common.image.ImageLoader;

import java.util.List;
import java.util.Map;

/** A CSJ express banner: its express view is shown in the ad view. */
public class TTBannerAd extends BaseAd implements BannerAd, TTAdNative.NativeExpressAdListener,
        TTNativeExpressAd.ExpressAdInteractionListener {
    final String posId;
    final TTAdNative adNative;
    private final int width;
    private final int height;
    private final FrameLayout container;
    TTNativeExpressAd expressAd;

    public TTBannerAd(Activity activity, String appId, String posId, TTAdNative adNative, boolean listOnly,
            BannerAdParams params, BannerAdListener listener, AdPrivacyController privacyController,
            ImageLoader imageLoader, TemplateConfig templateConfig, Map<String, String> reportParams) {
        // Null params gives a requested size of 0 by 0.
        this(activity, posId, adNative, params == null ? 0 : params.width, params == null ? 0 : params.height,
                listener);
    }

    TTBannerAd(Context context, String posId, TTAdNative adNative, int width, int height,
            AdEventListener listener) {
        super(listener);
        this.posId = posId;
        this.adNative = adNative;
        this.width = width;
        this.height = height;
        container = new FrameLayout(context);
    }

    @Override
    protected boolean doLoad(String token, int timeout) {
        load(new AdSlot.Builder().setCodeId(posId).setImageAcceptedSize(width, height)
                .setExpressViewAcceptedSize(width, height).build());
        // Returns true as soon as the request is sent; the outcome arrives later through the
        // listener callbacks.
        return true;
    }

    void load(AdSlot slot) {
        adNative.loadBannerExpressAd(slot, this);
    }

    @Override
    public void onError(int code, String message) {
        notifyLoadFailed(code, message);
    }

    @Override
    public void onNativeExpressAdLoad(List<TTNativeExpressAd> ads) {
        // A null or empty list counts as no ad and fails with 10004.
        if (ads == null || ads.isEmpty()) {
            notifyLoadFailed(10004, AdErrors.getMessage(10004));
            return;
        }
        // Only the first ad is used, and it becomes the one that price, notices and destroy act
        // on.
        expressAd = ads.get(0);
        expressAd.setExpressInteractionListener(this);
        expressAd.render();
    }

    @Override
    public void onRenderSuccess(View view, float width, float height) {
        // Clears any earlier view so the container only ever holds the latest rendered ad.
        container.removeAllViews();
        container.addView(view);
        notifyLoadSuccess();
    }

    @Override
    public void onAdClicked(View view, int type) {
        notifyClick();
    }

    @Override
    public void onAdShow(View view, int type) {
        notifyExpose();
    }

    @Override
    public View getAdView() {
        return container;
    }

    @Override
    public int getPrice() {
        // expressAd is still null before an ad loads, and it is passed to TTAdUtils as it is.
        return TTAdUtils.getNativeExpressPrice(expressAd);
    }

    @Override
    public void sendWinNotification(int price) {
        TTAdUtils.notifyWin(expressAd);
    }

    @Override
    public void sendLossNotification(int errorCode, String message, int ecpm) {
        TTAdUtils.notifyLoss(expressAd, errorCode);
    }

    @Override
    public void destroy() {
        super.destroy();
        // expressAd is null when nothing loaded, for example when destroy is called before load.
        if (expressAd != null) {
            expressAd.destroy();
        }
        container.removeAllViews();
    }
}
