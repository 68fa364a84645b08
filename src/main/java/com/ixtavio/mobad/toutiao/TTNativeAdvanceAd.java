/*
 * Loads a CSJ feed ad at the requested image size. It offers the ad's title and description, and
 * lets the caller register its own views for clicks. The load result arrives through onError or
 * onFeedAdLoad; onFeedAdLoad keeps the first ad of a non-empty list and reports success to BaseAd.
 * Until an ad is kept, the getters return null and registration does nothing. Registration passes
 * this object as the CSJ interaction listener, so clicks and shows reach BaseAd only after the
 * caller registers views.
 */
package com.ixtavio.mobad.toutiao;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTFeedAd;
import com.ixtavio.mobad.ad.AdErrors;
import com.ixtavio.mobad.ad.nativead.NativeAdvanceAd;
import com.ixtavio.mobad.ad.nativead.NativeAdvanceAdListener;
import com.ixtavio.mobad.ad.privacy.AdPrivacyController;
import com.ixtavio.mobad.base.BaseAd;

import java.util.List;
import java.util.Map;

/** A CSJ feed ad: the caller shows its material in its own views and registers them. */
public class TTNativeAdvanceAd extends BaseAd implements NativeAdvanceAd, TTAdNative.FeedAdListener,
        TTFeedAd.AdInteractionListener {
    private final String posId;
    private final TTAdNative adNative;
    private final int height;
    private final int width;
    private TTFeedAd feedAd;

    public TTNativeAdvanceAd(Context context, String appId, String posId, TTAdNative adNative, int height, int width,
            String initAppId, NativeAdvanceAdListener listener, AdPrivacyController privacyController,
            Map<String, String> reportParams) {
        super(listener);
        this.posId = posId;
        this.adNative = adNative;
        this.height = height;
        this.width = width;
    }

    @Override
    protected boolean doLoad(String token, int timeout) {
        // Width comes first and height second in the accepted image size, while the constructor
        // takes height before width.
        adNative.loadFeedAd(new AdSlot.Builder().setCodeId(posId).setImageAcceptedSize(width, height).build(), this);
        return true;
    }

    @Override
    public void onError(int code, String message) {
        notifyLoadFailed(code, message);
    }

    @Override
    public void onFeedAdLoad(List<TTFeedAd> ads) {
        // A null or empty list counts as a load failure with code 10004 and the message AdErrors
        // gives for it.
        if (ads == null || ads.isEmpty()) {
            notifyLoadFailed(10004, AdErrors.getMessage(10004));
            return;
        }
        // Only the first ad is used; any others in the list are dropped.
        feedAd = ads.get(0);
        notifyLoadSuccess();
    }

    @Override
    public String getTitle() {
        return feedAd == null ? null : feedAd.getTitle();
    }

    @Override
    public String getDescription() {
        return feedAd == null ? null : feedAd.getDescription();
    }

    @Override
    public void registerViewForInteraction(ViewGroup container, List<View> clickViews) {
        if (feedAd != null) {
            // This object becomes the interaction listener, so onAdClicked and onAdShow reach
            // BaseAd as click and expose.
            feedAd.registerViewForInteraction(container, clickViews, this);
        }
    }

    @Override
    public void onAdClicked(View view, TTFeedAd ad) {
        notifyClick();
    }

    @Override
    public void onAdShow(TTFeedAd ad) {
        notifyExpose();
    }

    /**
     * Price and bid notices use the kept ad, which is null before a successful load.
     */
    @Override
    public int getPrice() {
        return TTAdUtils.getFeedPrice(feedAd);
    }

    @Override
    public void sendWinNotification(int price) {
        TTAdUtils.notifyWin(feedAd);
    }

    @Override
    public void sendLossNotification(int errorCode, String message, int ecpm) {
        TTAdUtils.notifyLoss(feedAd, errorCode);
    }
}
