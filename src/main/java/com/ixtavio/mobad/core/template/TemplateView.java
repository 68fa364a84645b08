/*
 * Displays one stored ad. render looks the ad up in the AdContext by trace id and loads its image.
 * Then, on the main thread, it builds a default banner template sized to the screen width, resets
 * the presenter with the ad, attaches the AdRenderer as listener, fills the template with the ad's
 * material and adds its view. destroy sets a flag that stops a pending image callback from
 * building anything, then removes the child views and destroys the template.
 */
package com.ixtavio.mobad.core.template;

import android.content.Context;
import android.text.TextUtils;
import android.widget.FrameLayout;

import com.ixtavio.cmn.an.device.screen.DisplayUtil;
import com.ixtavio.mobad.ads.AdUtils;
import com.ixtavio.mobad.ads.ad.AdRenderer;
import com.ixtavio.mobad.common.TemplateConfig;
import com.ixtavio.mobad.common.image.ImageLoader;
import com.ixtavio.mobad.common.util.ThreadUtil;
import com.ixtavio.mobad.core.AdContext;
import com.ixtavio.mobad.core.AdData;
import com.ixtavio.mobad.template.AdTemplate;
import com.ixtavio.mobad.template.banner.DefaultBannerTemplate;
import com.ixtavio.mobad.template.data.AppInfo;
import com.ixtavio.mobad.template.data.MaterialData;
import com.ixtavio.mobad.template.model.TemplateSize;

import java.util.Collections;

/** Shows a loaded ad: loads its image, then renders it in a banner template. */
public class TemplateView extends FrameLayout {
    private final AdContext adContext;
    private final AdRenderer renderer;
    private final TemplateBridge bridge;
    private AdTemplate template;
    /**
     * volatile, because destroy may set it on one thread while the posted main thread task reads
     * it.
     */
    private volatile boolean destroyed;

    public TemplateView(Context context, AdContext adContext, TemplateBridge bridge, AdRenderer renderer) {
        super(context);
        this.adContext = adContext;
        this.renderer = renderer;
        this.bridge = bridge;
    }

    public void render(String posId, String bizTraceId, String sessionData) {
        // The trace id must name an ad already stored by a successful load.
        final AdData adData = adContext.getAdData(bizTraceId);
        final ImageLoader imageLoader = new ImageLoader(getContext());
        final ImageLoader.ImageRequest image = new ImageLoader.ImageRequest(adData.getImageUrl(), "");
        imageLoader.loadImages(Collections.singletonList(image), new ImageLoader.LoadCallback() {
            @Override
            public void onAllLoaded() {
                // Building and adding views is moved to the main thread, whatever thread reports
                // the image load.
                ThreadUtil.post(new Runnable() {
                    @Override
                    public void run() {
                        // A destroy before the image arrives leaves the view empty and creates no
                        // template.
                        if (destroyed) {
                            return;
                        }
                        String path = imageLoader.getCachedPath(image);
                        // No cached path means the image did not load; 10004 is the code AdErrors
                        // maps to no ad.
                        if (TextUtils.isEmpty(path)) {
                            renderer.onRenderFailed(10004);
                            return;
                        }
                        int width = DisplayUtil.getScreenWidth(getContext());
                        // The height is a quarter of the screen width: for example, a 1080 px wide
                        // screen gives a 1080 by 270 template.
                        template = DefaultBannerTemplate.create(getContext(), new TemplateSize(width, width / 4), 1,
                                new TemplateConfig(), false);
                        // The presenter gets the ad and template before the listener is set and
                        // render is called, so render callbacks reach a presenter that is ready.
                        renderer.getPresenter().reset(adData, posId, AdUtils.SOURCE_TYPE, template, bridge, 0);
                        template.setListener(renderer);
                        // App info is passed only when the ad has a privacy URL, which lets the
                        // template offer compliance links only for ads that have them.
                        template.render(new MaterialData().setTitle(adData.getTitle())
                                .setDescription(adData.getDescription()).setImage(path, "").setShowClose(true)
                                .setAdLabel("广告").setButtonText("查看详情").setAppInfo(TextUtils.isEmpty(
                                        adData.getComplianceInfo().getPrivacyUrl()) ? null : new AppInfo("", "")));
                        addView(template.getView());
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

    public void destroy() {
        destroyed = true;
        // Children are removed first; template is still null if destroy comes before the image has
        // loaded.
        removeAllViews();
        if (template != null) {
            template.destroy();
        }
    }
}
