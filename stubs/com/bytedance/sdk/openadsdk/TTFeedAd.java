/*
 * Unlike the SDK's feed ad, getTitle gives the code id and getDescription the slot's image size,
 * not loaded ad material.
 */
package com.bytedance.sdk.openadsdk;

import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/** Stand-in for the CSJ SDK's native (feed) ad: its material, and views registered to report its show and clicks. */
public class TTFeedAd extends TTClientBidding implements View.OnClickListener, View.OnAttachStateChangeListener {
    private final AdSlot slot;
    private AdInteractionListener listener;

    TTFeedAd(AdSlot slot) {
        super(slot);
        this.slot = slot;
    }

    public String getTitle() {
        return slot.codeId;
    }

    public String getDescription() {
        return "a native ad of " + slot.width + "x" + slot.height;
    }

    public void registerViewForInteraction(ViewGroup container, List<View> clickViews, AdInteractionListener listener) {
        this.listener = listener;
        for (View view : clickViews) {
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
        void onAdClicked(View view, TTFeedAd ad);

        void onAdShow(TTFeedAd ad);
    }
}
