/*
 * Builds a banner ad view by wrapping a TemplateView in a full-size FrameLayout, renders it on
 * request, and forwards template callbacks to the caller's AdEventListener. Template events arrive
 * through eventListener, which posts its work through ThreadUtil before calling the listener or
 * showing the feedback dialog. Close events and most feedback choices also tear the controller
 * down. The destroyed flag links render and destroy: after teardown, render does nothing and
 * repeated destroy calls return at once.
 */
package com.ixtavio.mobad.ads.ad.banner;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.ixtavio.cmn.an.log.Logger;
import com.ixtavio.mobad.ad.banner.AdEventListener;
import com.ixtavio.mobad.ads.AdUtils;
import com.ixtavio.mobad.ads.AdSession;
import com.ixtavio.mobad.ads.ad.AdEventUtils;
import com.ixtavio.mobad.ads.ad.AdRenderer;
import com.ixtavio.mobad.ads.ad.TemplatePresenter;
import com.ixtavio.mobad.cmn.func.adhandler.AdHandlerCombination;
import com.ixtavio.mobad.common.util.ThreadUtil;
import com.ixtavio.mobad.core.AdContext;
import com.ixtavio.mobad.core.AdResponse;
import com.ixtavio.mobad.core.template.TemplateBridge;
import com.ixtavio.mobad.core.template.TemplateView;
import com.ixtavio.mobad.core.template.listener.TemplateEventListener;
import com.ixtavio.mobad.ui.feedback.FeedbackDialog;
import com.ixtavio.mobad.ui.feedback.FeedbackListener;
import com.ixtavio.mobad.ui.feedback.data.FeedBackTag;

public class BannerContainerController implements BannerController {
    private static final String TAG = "Ads-BannerContainerController";

    private AdEventListener listener;
    private AdResponse response;
    private FeedbackDialog feedbackDialog;
    private AdRenderer renderer;
    private TemplateView templateView;
    private FrameLayout container;
    private String posId;
    /**
     * Set only by destroy and never cleared. It is volatile because destroy can run from posted
     * runnables while render reads the flag on another call path.
     */
    private volatile boolean destroyed;
    private AdSession session;

    /**
     * Handed to AdRenderer, so every template callback lands here. Each forwarding callback wraps
     * its work in ThreadUtil.post rather than calling the listener directly on the thread that
     * raised the event.
     */
    private TemplateEventListener eventListener = new TemplateEventListener() {
        @Override
        public void onShowFail(int code, String message) {
            ThreadUtil.post(new Runnable() {
                @Override
                public void run() {
                    Logger.debug(TAG, "onShowFail:" + code + "," + message);
                    // The listener may be null because the constructor stores whatever it is
                    // given, so every forwarding call checks it first.
                    if(listener != null){
                        listener.onError(code, message);
                    }
                }
            });
        }

        @Override
        public void onRender() {
            Logger.debug(TAG, "onRender");
        }

        @Override
        public void onShow() {
            Logger.debug(TAG, "onShow");
            ThreadUtil.post(new Runnable() {
                @Override
                public void run() {
                    if(listener != null){
                        // The show callback from the template carries no data, so an empty string
                        // is passed on.
                        listener.onShow("");
                    }
                }
            });
        }

        @Override
        public void onFeedback() {
            ThreadUtil.post(new Runnable() {
                @Override
                public void run() {
                    feedbackDialog.show(templateView);
                }
            });
        }

        @Override
        public void onClick() {
            Logger.debug(TAG, "onClick");
            ThreadUtil.post(new Runnable() {
                @Override
                public void run() {
                    if(listener != null){
                        // No click payload is available from the template, so 0L is sent.
                        listener.onClick(0L);
                    }
                }
            });
        }

        @Override
        public void onClose() {
            Logger.debug(TAG, "onClose");
            ThreadUtil.post(new Runnable() {
                @Override
                public void run() {
                    if(listener != null) {
                        listener.onClose();
                    }
                    // The listener hears onClose before teardown. Because destroy returns early
                    // once it has run, a second close event does nothing more.
                    BannerContainerController.this.destroy();
                }
            });
        }
    };

    public BannerContainerController(Context context,
                                String posId,
                                AdResponse response,
                                AdSession session,
                                AdContext adContext,
                                TemplateBridge templateBridge,
                                AdEventListener listener){
        this.posId = posId;
        this.session = session;
        this.response = response;
        this.feedbackDialog = new FeedbackDialog(context, new FeedbackListener() {
            @Override
            public void onTagSelected(int tagType) {
                AdEventUtils.reportFeedback(adContext,
                        posId,
                        AdUtils.SOURCE_TYPE,
                        response.getBizTraceId(),
                        tagType,
                        true,
                        AdUtils.getSessionData(session));
                // Only these two tags leave the ad in place after reporting. For any other tag,
                // the ad is closed and destroyed. For example, choosing TAG_BLOCK_CONTENT reports
                // the tag and posts nothing.
                if (tagType != FeedBackTag.TAG_BLOCK_CONTENT.getTag()
                        && tagType != FeedBackTag.TAG_CONTENT_COMPLAINT.getTag()) {
                    ThreadUtil.post(new Runnable() {
                        @Override
                        public void run() {
                            if(BannerContainerController.this.listener != null) {
                                BannerContainerController.this.listener.onClose();
                            }
                            destroy();
                        }
                    });
                }
            }

            @Override
            public void onClosed(boolean isCancel) {
                if (isCancel){
                    // A cancelled dialog is still reported, with tag -1 standing in place of a
                    // selected tag type.
                    AdEventUtils.reportFeedback(adContext,
                            posId,
                            AdUtils.SOURCE_TYPE,
                            response.getBizTraceId(),
                            -1,
                            true,
                            AdUtils.getSessionData(session));
                }
            }
        });
        this.listener = listener;
        // The renderer gets eventListener, which closes the loop so the template's show, click and
        // close events come back into this controller.
        renderer = new AdRenderer(eventListener, new TemplatePresenter(context, adContext, new AdHandlerCombination(), session));
        templateView = new TemplateView(context, adContext, templateBridge, renderer);
        container = new FrameLayout(context);
        // MATCH_PARENT makes the template fill the container. The container, not the template
        // view, is what getView returns to the host.
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        container.addView(templateView, params);
    }

    @Override
    public View getView() {
        return container;
    }

    @Override
    public void onEvent(int code, String message, int extra) {

    }

    @Override
    public void render() {
        // Rendering after teardown would reach a templateView that destroy has already nulled, so
        // the call is logged and dropped.
        if(destroyed){
            Logger.debug(TAG, "render but destroy");
            return;
        }
        templateView.render(
                posId,
                response.getBizTraceId(),
                AdUtils.getSessionData(session));
    }

    @Override
    public void onStatus(int status) {
    }

    @Override
    public void destroy() {
        if(destroyed){
            return;
        }
        // The flag is set before any teardown step. A destroy that re-enters from a callback, such
        // as onClose or a feedback choice, then returns at the check above.
        destroyed = true;
        renderer.destroy();
        // The template view is detached from the container before it is destroyed and released, so
        // the container never holds a destroyed child.
        container.removeAllViews();
        if (templateView != null) {
            templateView.destroy();
            templateView = null;
        }
    }

    @Override
    public void onVisibilityChanged(int visibility) {
    }

    @Override
    public int getPrice() {
        // With no response, the price falls back to 0 instead of throwing.
        return response == null ? 0 : response.getPrice();
    }

    @Override
    public int getReturnPrice() {
        return response == null ? 0 : response.getReturnPrice();
    }
}
