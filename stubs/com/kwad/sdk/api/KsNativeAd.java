package com.kwad.sdk.api;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Kuaishou SDK's native ad: the material a test or the example sets, and what the
 * adapter tells it back (the bid, or why the ad was not shown). Registered views report clicks, the
 * container reports the show once it is on screen.
 */
public class KsNativeAd implements View.OnClickListener, View.OnAttachStateChangeListener {
    public String appName;
    public String adDescription;
    public String appVersion;
    public String corporationName;
    public String appPrivacyUrl;
    public String permissionInfoUrl;
    public String introductionInfoUrl;
    public int ecpm;
    public int interactionType;
    public List<KsImage> imageList;
    public int bidEcpm;
    public int bidPrice;
    public int exposureFailedStatus;
    public AdExposureFailedReason exposureFailedReason;
    private AdInteractionListener listener;

    public String getAppName() {
        return appName;
    }

    public String getAdDescription() {
        return adDescription;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public String getCorporationName() {
        return corporationName;
    }

    public String getAppPrivacyUrl() {
        return appPrivacyUrl;
    }

    public String getPermissionInfoUrl() {
        return permissionInfoUrl;
    }

    public String getIntroductionInfoUrl() {
        return introductionInfoUrl;
    }

    public int getECPM() {
        return ecpm;
    }

    public int getInteractionType() {
        return interactionType;
    }

    public List<KsImage> getImageList() {
        return imageList;
    }

    public void setBidEcpm(int ecpm, int price) {
        // Only records the bid, while the SDK reports it to its servers.
        bidEcpm = ecpm;
        bidPrice = price;
    }

    public void reportAdExposureFailed(int status, AdExposureFailedReason reason) {
        exposureFailedStatus = status;
        exposureFailedReason = reason;
    }

    public void registerViewForInteraction(Activity activity, ViewGroup container, Map<View, Integer> clickViews,
            AdInteractionListener listener) {
        this.listener = listener;
        for (View view : clickViews.keySet()) {
            view.setOnClickListener(this);
        }
        if (container.isAttachedToWindow()) {
            listener.onAdShow(this);
        } else {
            container.addOnAttachStateChangeListener(this);
        }
    }

    @Override
    public void onClick(View view) {
        // Only reports the click, while the SDK also opens the ad's landing page or download.
        listener.onAdClicked(view, this);
    }

    @Override
    public void onViewAttachedToWindow(View view) {
        view.removeOnAttachStateChangeListener(this);
        listener.onAdShow(this);
    }

    @Override
    public void onViewDetachedFromWindow(View view) {
    }

    public interface AdInteractionListener {
        void onAdClicked(View view, KsNativeAd ad);

        void onAdShow(KsNativeAd ad);

        void onDownloadTipsDialogShow();

        void onDownloadTipsDialogDismiss();

        boolean handleDownloadDialog(DialogInterface.OnClickListener listener);
    }
}
