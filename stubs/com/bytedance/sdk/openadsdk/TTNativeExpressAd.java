/*
 * Unlike the SDK's express ad, the ad view is a plain text view showing the code id, and render()
 * only sizes it and reports success at once, with no creative.
 */
package com.bytedance.sdk.openadsdk;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Stand-in for the CSJ SDK's express (banner, interstitial) ad: renders a view of the slot's express size that
 * reports its show and clicks; an interstitial's listener hears its dismiss when the shown view is taken away.
 */
public class TTNativeExpressAd extends TTClientBidding implements View.OnClickListener, View.OnAttachStateChangeListener {
    private final AdSlot slot;
    private final TextView view;
    private ExpressAdInteractionListener listener;

    TTNativeExpressAd(Context context, AdSlot slot) {
        super(slot);
        this.slot = slot;
        view = new TextView(context);
        view.setText(slot.codeId);
        view.setOnClickListener(this);
        view.addOnAttachStateChangeListener(this);
    }

    public void setExpressInteractionListener(ExpressAdInteractionListener listener) {
        this.listener = listener;
    }

    public void render() {
        view.setLayoutParams(new ViewGroup.LayoutParams((int) slot.expressWidth, (int) slot.expressHeight));
        listener.onRenderSuccess(view, slot.expressWidth, slot.expressHeight);
    }

    public void showInteractionExpressAd(Activity activity) {
        activity.addContentView(view, new ViewGroup.LayoutParams(-1, -1));
    }

    public void destroy() {
        listener = null;
    }

    @Override
    public void onClick(View v) {
        if (listener != null) {
            listener.onAdClicked(v, 1);
        }
    }

    @Override
    public void onViewAttachedToWindow(View v) {
        if (listener != null) {
            listener.onAdShow(v, 1);
        }
    }

    @Override
    public void onViewDetachedFromWindow(View v) {
        if (listener instanceof AdInteractionListener) {
            ((AdInteractionListener) listener).onAdDismiss();
        }
    }

    public interface ExpressAdInteractionListener {
        void onAdClicked(View view, int type);

        void onAdShow(View view, int type);

        void onRenderSuccess(View view, float width, float height);
    }

    public interface AdInteractionListener extends ExpressAdInteractionListener {
        void onAdDismiss();
    }
}
