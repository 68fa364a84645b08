package com.ixtavio.mobad.ads.ad;

import android.view.View;

import com.ixtavio.mobad.core.template.listener.TemplateEventListener;
import com.ixtavio.mobad.template.AdTemplate;

import java.util.Map;

/** Passes a template's render, show, click, close and feedback on to its host, until destroyed. */
public class AdRenderer implements AdTemplate.TemplateListener {
    private volatile TemplateEventListener listener;

    public AdRenderer(TemplateEventListener listener) {
        this.listener = listener;
    }

    @Override
    public void onRenderSuccess() {
        listener.onRender();
    }

    @Override
    public void onRenderFailed(int errorCode) {
        listener.onShowFail(errorCode, "render failed");
    }

    @Override
    public void onShow(Map<String, String> map) {
        listener.onShow();
    }

    @Override
    public void onClick(View view, int[] clickPos) {
        listener.onClick();
    }

    @Override
    public void onCloseClick(View view, int[] pos) {
        listener.onClose();
    }

    @Override
    public void onFeedbackClick(View view, int[] position) {
        listener.onFeedback();
    }

    public void destroy() {
        listener = new TemplateEventListener() {
        };
    }
}
