package com.ixtavio.mobad.template.banner;

import android.content.Context;
import android.widget.LinearLayout;

import com.ixtavio.mobad.common.TemplateConfig;
import com.ixtavio.mobad.template.model.TemplateSize;

/** The banner in its other style: the image across the card, the texts below it. */
public class StyleBannerTemplate extends DefaultBannerTemplate {

    /**
     * Private; instances come only from create.
     */
    private StyleBannerTemplate(Context context, TemplateSize size, int type) {
        super(context, size, type, LinearLayout.VERTICAL);
    }

    public static StyleBannerTemplate create(Context context, TemplateSize size, int type, TemplateConfig config,
            boolean nightMode) {
        // Differs from DefaultBannerTemplate only in its vertical orientation.
        return new StyleBannerTemplate(context, size, type);
    }
}
