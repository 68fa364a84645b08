/*
 * Unlike the SDK's splash ad, this view shows no creative: an empty frame holding only a plain
 * "skip" text.
 */
package com.bytedance.sdk.openadsdk;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

/** Stand-in for the CSJ SDK's splash ad: a view that reports its show, a click, and a close from its skip button. */
public class CSJSplashAd extends TTClientBidding implements View.OnClickListener, View.OnAttachStateChangeListener {
    private final FrameLayout view;
    private final TextView skip;
    private SplashAdListener listener;

    CSJSplashAd(Context context, AdSlot slot) {
        super(slot);
        view = new FrameLayout(context);
        skip = new TextView(context);
        skip.setText("skip");
        view.addView(skip);
        view.setOnClickListener(this);
        skip.setOnClickListener(this);
        view.addOnAttachStateChangeListener(this);
    }

    public View getSplashView() {
        return view;
    }

    public void setSplashAdListener(SplashAdListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        if (v == skip) {
            listener.onSplashAdClose(this, 1);
        } else {
            listener.onSplashAdClick(this);
        }
    }

    @Override
    public void onViewAttachedToWindow(View v) {
        listener.onSplashAdShow(this);
    }

    @Override
    public void onViewDetachedFromWindow(View v) {
    }

    public interface SplashAdListener {
        void onSplashAdShow(CSJSplashAd ad);

        void onSplashAdClick(CSJSplashAd ad);

        void onSplashAdClose(CSJSplashAd ad, int closeType);
    }
}
