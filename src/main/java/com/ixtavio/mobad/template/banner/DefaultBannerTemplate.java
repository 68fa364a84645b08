/*
 * Builds the banner's views during render from material data. The body holds the decoded image and
 * a column with the title, description and action button. Below it, a row holds the ad label, app
 * details with three link labels when app info exists, and a close mark when asked. Each clickable
 * view gets an action constant as its id and this object as its click listener, so onClick can
 * send each tap to the matching TemplateListener call. Show is reported once, on the first attach
 * to a window while a listener is set. setListener must be called before render, because render
 * calls the listener directly.
 */
package com.ixtavio.mobad.template.banner;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixtavio.mobad.common.TemplateConfig;
import com.ixtavio.mobad.common.util.ViewUtil;
import com.ixtavio.mobad.template.AdTemplate;
import com.ixtavio.mobad.template.data.AppInfo;
import com.ixtavio.mobad.template.data.MaterialData;
import com.ixtavio.mobad.template.model.TemplateSize;

import java.util.HashMap;

/** A banner built from plain views: the image beside the texts. */
public class DefaultBannerTemplate implements AdTemplate, View.OnClickListener, View.OnAttachStateChangeListener {
    /**
     * Action ids used as view ids; onClick maps each one back to a listener call, and addText
     * treats 0 as "no action".
     */
    private static final int CLICK = 1;
    private static final int CLOSE = 2;
    private static final int FEEDBACK = 3;
    private static final int PRIVACY = 4;
    private static final int PERMISSION = 5;
    private static final int INTRODUCTION = 6;

    private final Context context;
    private final TemplateSize size;
    private final int type;
    private final int orientation;
    private final LinearLayout root;
    private TextView button;
    private TemplateListener listener;
    private boolean shown;

    /**
     * The whole root is clickable with the CLICK id and listens to its own attach state. The
     * button is created here, so getClickView returns a view even before render.
     */
    protected DefaultBannerTemplate(Context context, TemplateSize size, int type, int orientation) {
        this.context = context;
        this.size = size;
        this.type = type;
        this.orientation = orientation;
        root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addOnAttachStateChangeListener(this);
        root.setId(CLICK);
        root.setOnClickListener(this);
        button = new TextView(context);
    }

    /**
     * Always builds the horizontal layout, which puts the image to the left of the texts.
     */
    public static DefaultBannerTemplate create(Context context, TemplateSize size, int type, TemplateConfig config,
            boolean nightMode) {
        return new DefaultBannerTemplate(context, size, type, LinearLayout.HORIZONTAL);
    }

    /**
     * Returns the action button, the same TextView that render fills in and adds to the text
     * column.
     */
    public View getClickView() {
        return button;
    }

    @Override
    public View getView() {
        return root;
    }

    @Override
    public int getType() {
        return type;
    }

    @Override
    public void setListener(TemplateListener listener) {
        this.listener = listener;
    }

    @Override
    public void render(MaterialData data) {
        // The file is decoded synchronously. A null bitmap, from a missing or undecodable file,
        // reports render failure with code 1 and adds no views.
        Bitmap bitmap = BitmapFactory.decodeFile(data.getImagePath());
        if (bitmap == null) {
            listener.onRenderFailed(1);
            return;
        }
        LinearLayout body = new LinearLayout(context);
        body.setOrientation(orientation);
        ImageView image = new ImageView(context);
        image.setImageBitmap(bitmap);
        // In horizontal mode the image is a third of the template width and half its height; for
        // example, 600x300 gives 200x150. Vertical mode would make it full width.
        body.addView(image, new LinearLayout.LayoutParams(orientation == LinearLayout.HORIZONTAL
                ? size.width / 3 : ViewGroup.LayoutParams.MATCH_PARENT, size.height / 2));
        LinearLayout texts = new LinearLayout(context);
        texts.setOrientation(LinearLayout.VERTICAL);
        addText(texts, data.getTitle(), 0);
        addText(texts, data.getDescription(), 0);
        button.setText(data.getButtonText());
        // The button has the same CLICK id as the root, so a tap on either one reaches
        // listener.onClick.
        button.setId(CLICK);
        button.setOnClickListener(this);
        texts.addView(button);
        body.addView(texts);
        root.addView(body);

        LinearLayout bottom = new LinearLayout(context);
        addText(bottom, data.getAdLabel(), FEEDBACK);
        AppInfo appInfo = data.getAppInfo();
        // Version, corporation and the privacy, permission and introduction links appear only when
        // app info is present.
        if (appInfo != null) {
            addText(bottom, appInfo.getVersion(), 0);
            addText(bottom, appInfo.getCorporationName(), 0);
            addText(bottom, "隐私", PRIVACY);
            addText(bottom, "权限", PERMISSION);
            addText(bottom, "介绍", INTRODUCTION);
        }
        if (data.isShowClose()) {
            addText(bottom, "×", CLOSE);
        }
        root.addView(bottom);
        // Success is reported only after both the body and the bottom row are in the root.
        listener.onRenderSuccess();
    }

    /**
     * With action 0 the text is plain; any other action becomes the view's id and sends its taps
     * through onClick.
     */
    private void addText(ViewGroup parent, String text, int action) {
        TextView view = new TextView(context);
        view.setText(text);
        if (action != 0) {
            view.setId(action);
            view.setOnClickListener(this);
        }
        parent.addView(view);
    }

    @Override
    public void onClick(View view) {
        // Taps are dropped if they come before setListener or after destroy.
        if (listener == null) {
            return;
        }
        // The tapped view's screen location is passed along with every kind of click.
        int[] pos = ViewUtil.getViewLocation(view);
        switch (view.getId()) {
            case CLICK:
                listener.onClick(view, pos);
                break;
            case CLOSE:
                listener.onCloseClick(view, pos);
                break;
            case FEEDBACK:
                listener.onFeedbackClick(view, pos);
                break;
            case PRIVACY:
                listener.onPrivacyClick(view, pos);
                break;
            case PERMISSION:
                listener.onPermissionClick(view, pos);
                break;
            // Of the ids this class sets, only INTRODUCTION reaches this branch.
            default:
                listener.onIntroductionClick(view, pos);
                break;
        }
    }

    @Override
    public void onViewAttachedToWindow(View view) {
        // The shown flag makes this fire at most once per template, so re-attaching after a detach
        // does not report again. An attach with no listener set reports nothing and leaves the
        // next attach free to report.
        if (!shown && listener != null) {
            shown = true;
            listener.onShow(new HashMap<String, String>());
        }
    }

    @Override
    public void onViewDetachedFromWindow(View view) {
    }

    @Override
    public void destroy() {
        // Clearing the listener silences later clicks and shows. Only the child views are removed;
        // the root keeps its own click and attach listeners.
        listener = null;
        root.removeAllViews();
    }
}
