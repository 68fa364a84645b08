/*
 * Relays template callbacks. Render, show, click, close and feedback go first to the host's
 * TemplateEventListener and then to the TemplatePresenter, while privacy, permission and
 * introduction clicks go to the presenter only. destroy swaps the host listener for an empty one,
 * so later callbacks stop reaching the host but still reach the presenter.
 */
package com.ixtavio.mobad.ads.ad;

import android.view.View;

import com.ixtavio.mobad.core.template.listener.TemplateEventListener;
import com.ixtavio.mobad.template.AdTemplate;

import java.util.Map;

/**
 * Passes a template's render, show, click, close and feedback on to its host, until destroyed, and each event
 * to the presenter that reports it.
 */
public class AdRenderer implements AdTemplate.TemplateListener {
    /**
     * volatile, so a destroy on one thread is seen by callbacks arriving on another.
     */
    private volatile TemplateEventListener listener;
    private final TemplatePresenter presenter;

    public AdRenderer(TemplateEventListener listener, TemplatePresenter presenter) {
        this.listener = listener;
        this.presenter = presenter;
    }

    public TemplatePresenter getPresenter() {
        return presenter;
    }

    @Override
    public void onRenderSuccess() {
        listener.onRender();
        presenter.onRenderSuccess();
    }

    @Override
    public void onRenderFailed(int errorCode) {
        // A render failure reaches the host as a show failure carrying the render error code.
        listener.onShowFail(errorCode, "render failed");
        presenter.onRenderFailed(errorCode);
    }

    @Override
    public void onShow(Map<String, String> map) {
        listener.onShow();
        presenter.onShow(map);
    }

    @Override
    public void onClick(View view, int[] clickPos) {
        listener.onClick();
        presenter.onNormalClick(view, clickPos);
    }

    @Override
    public void onCloseClick(View view, int[] pos) {
        listener.onClose();
        presenter.onCloseClick(pos);
    }

    @Override
    public void onFeedbackClick(View view, int[] position) {
        listener.onFeedback();
        presenter.onFeedbackClick(view, position);
    }

    @Override
    public void onPrivacyClick(View view, int[] pos) {
        presenter.onSafeClick(view, pos);
    }

    @Override
    public void onPermissionClick(View view, int[] pos) {
        presenter.onPermissionClick(view, pos);
    }

    @Override
    public void onIntroductionClick(View view, int[] pos) {
        presenter.onDescClick(view, pos);
    }

    public void destroy() {
        listener = new TemplateEventListener() {
        };
    }
}
