/*
 * Receives callbacks from an AdTemplate and turns them into reporting calls through AdEventUtils.
 * Each report is tagged with the bound ad, position id, source type, template type and session
 * data. reset binds an ad, template and bridge, and clears per-ad state, so it must run before
 * events arrive. onShow records the show time that later decides whether a click is valid, and
 * onProgress keeps the last playback position so that each quarter mark is reported once when it
 * is crossed. Clicks funnel through click and reportClick, while permission, description and
 * safe-info clicks are handed to the TemplateBridge.
 */
package com.ixtavio.mobad.ads.ad;

import android.content.Context;
import android.os.SystemClock;
import android.view.View;

import com.ixtavio.cmn.an.log.Logger;
import com.ixtavio.mobad.cmn.func.adhandler.AdHandlerCombination;
import com.ixtavio.mobad.core.AdContext;
import com.ixtavio.mobad.core.AdData;
import com.ixtavio.mobad.core.AdDataContext;
import com.ixtavio.mobad.core.template.TemplateBridge;
import com.ixtavio.mobad.template.AdTemplate;
import com.ixtavio.mobad.web.WebVideoShowCallback;
import com.ixtavio.process.bridge.provider.BridgeDispatchException;
import com.ixtavio.process.bridge.provider.BridgeExecuteException;
import com.ixtavio.mobad.ads.AdSession;
import com.ixtavio.mobad.ads.AdUtils;
import com.ixtavio.mobad.util.ErrorUtil;
import com.ixtavio.mobad.util.MockEventReporter;
import com.ixtavio.cmn.an.device.screen.DisplayUtil;

import java.util.Map;

public class TemplatePresenter implements AdTemplate.TemplateListener {
    private static final String TAG = "Ads-TemplatePresenter";
    private AdContext adContext;
    private AdData adData;
    private TemplateBridge bridge;
    /**
     * Set true by every reportClick call, even when the view is null, and passed along with each
     * click report; reset clears it.
     */
    private boolean clicked;
    /**
     * elapsedRealtime of the last onShow, or 0 after reset; isValidClick measures the click window
     * from this value.
     */
    private long clickTime;
    private AdHandlerCombination handler;
    /**
     * -1 means no progress has been seen for the bound ad. onProgress compares against it to
     * detect mark crossings, and click sends it as the playback position.
     */
    private long lastPosition = -1;
    /**
     * Only whether this equals 1 is used; it becomes the last flag of the click report.
     */
    private int mode;
    private String posId;
    private AdTemplate template;
    /**
     * Set only through setShowType, is not touched by reset, and is sent with each exposure
     * report.
     */
    private int showType;
    private Context context;
    private AdSession session;
    private int sourceType;

    public TemplatePresenter(Context context,
                             AdContext adContext,
                             AdHandlerCombination handler,
                             AdSession session){
        this.context = context;
        this.adContext = adContext;
        this.handler = handler;
        this.session = session;
    }

    private int getTemplateType(){
        // Returns -1 while no template is bound, so any report made before reset carries -1 as the
        // template type.
        return template == null ? -1 : template.getType();
    }

    @Override
    public void onRenderFailed(int code) {
        Logger.debug(TAG, "onRender fail");
        // Render failures are reported with the code "4" and bitmap decode failures with "5"; the
        // raw code is mapped through ErrorUtil first.
        AdEventUtils.reportShowFail(this.adContext, AdUtils.getSessionData(this.session), posId, this.sourceType, adData, getTemplateType(), "4", ErrorUtil.getErrorCode(code));
    }


    @Override
    public void onError(int code, String message) {
        Logger.debug(TAG, "onError fail " + code + "," + message);
    }


    public void onEvent(int code, String message, int extra) {

    }

    @Override
    public void onAreaClick(int area, int[] position) {
    }

    @Override
    public void onViewClick(View view, int[] position, boolean handled) {
    }

    @Override
    public void onProgress(long currentPosition, long totalDuration) {
        // each quarter of playback is reported once; the start only while nothing was reported yet
        if(meetVideoPercent(totalDuration, currentPosition, 0.25F)){
            // Example with total 1000: the first call at 300 gives a previous percent of -0.001
            // and a current one of 0.3, so 25 is reported; a later call at 600 crosses 0.5 and
            // reports 50.
            reportProgress(totalDuration, currentPosition, 25);
        }else if(meetVideoPercent(totalDuration, currentPosition, 0.5F)){
            reportProgress(totalDuration, currentPosition, 50);
        }else if(meetVideoPercent(totalDuration, currentPosition, 0.75F)){
            reportProgress(totalDuration, currentPosition, 75);
        }else if(lastPosition == -1){
            reportProgress(totalDuration, currentPosition, 0);
        }
        // Stored after the checks so the next call compares against this position. A jump from 0
        // to 800 of 1000 crosses all three marks, but only 25 is reported because of the else-if
        // chain.
        lastPosition = currentPosition;
    }

    protected void reportProgress(long totalDuration, long currentDuration, int progress){
        // The result of shouldReport is passed through as a flag on every progress report.
        AdEventUtils.reportVideoProgress(adContext,
                posId, sourceType, adData, progress, totalDuration, currentDuration, shouldReport(), AdUtils.getSessionData(session));
    }

    @Override
    public void onComplete(long totalDuration, long currentPosition) {
        Logger.debug(TAG, "onComplete " + totalDuration + "," + currentPosition);
        // Always reports 100, whichever quarter marks were reported before.
        reportProgress(totalDuration, currentPosition, 100);
    }

    @Override
    public void onDecodeBitmapFailed(int code) {
        Logger.debug(TAG, "onDecodeBitmapFailed " + code);
        AdEventUtils.reportShowFail(this.adContext, AdUtils.getSessionData(this.session), posId, this.sourceType, adData, getTemplateType(), "5", ErrorUtil.getErrorCode(code));
    }

    @Override
    public void onViewMockEventIntercept(View view, int clickMockEvent, boolean disAllowClick) {
        Logger.debug(TAG, "onViewMockEventIntercept->view:" + ((view != null) ? view.getClass().getName() : " unknown") + ";clickMockEvent:" + clickMockEvent + ";disAllowClick:" + disAllowClick);
        // Uses the Android context and the template type as a string, not the AdContext used by
        // the other reports.
        MockEventReporter.report(this.context,
                this.posId,
                String.valueOf(getTemplateType()),
                clickMockEvent,
                disAllowClick);
    }

    /**
     * Always true here; it is protected so that a subclass can change the flag sent with progress
     * reports.
     */
    protected boolean shouldReport(){
        return true;
    }

    @Override
    public void onNormalClick(View view, int[] position) {
        // Click type codes used here are 1 for title, 2 for logo, 3 for normal and 4 for inner
        // clicks; all of them go through click.
        click(3, position);
    }

    @Override
    public void onLogoClick(View view, int[] position) {
        click(2, position);
    }

    @Override
    public void onTitleClick(View view, int[] position) {
        click(1, position);
    }

    @Override
    public void onReplayClick(View view, int[] position) {
    }

    @Override
    public void onSourceClick(View view, int[] position) {
    }

    @Override
    public void onAdMarkClick(View view, int[] position) {
    }

    @Override
    public void onCouponsClick(View view, int[] position) {
    }

    @Override
    public void onFeedbackClick(View view, int[] position) {
        AdEventUtils.reportFeedbackClick(this.adContext, this.posId, this.sourceType, adData, position, AdUtils.getSessionData(this.session));
    }

    @Override
    public void onSafeClick(View view, int[] position) {
        // Nothing happens without a bridge. Bridge errors are only logged, so the click has no
        // further effect.
        if (this.bridge != null) {
            try {
                this.bridge.showSafeInfo(context, new AdDataContext(this.posId, this.adData.getBizTraceId(), AdUtils.getSessionData(session)));
            } catch (BridgeExecuteException | BridgeDispatchException e) {
                Logger.debug(TAG, "on App safe click", e);
            }
        }
    }

    public int getPrice() {
        // Returns 0 until reset has bound an ad; getReturnPrice follows the same rule.
        return adData == null ? 0 : adData.getPrice();
    }

    public void onStatus(int status) {
    }

    @Override
    public void onBufferingStart(long totalDuration, long currentPosition) {
    }

    @Override
    public void onBufferingEnd(long totalDuration, long currentPosition) {
    }

    @Override
    public void onRenderSuccess(){
        Logger.debug(TAG, "onRenderSuccess");
        AdEventUtils.reportRenderSuccess(this.adContext, AdUtils.getSessionData(this.session), posId, this.sourceType, this.adData, getTemplateType());
    }

    @Override
    public void onShow(Map<String, String> map) {
        if(template == null){
            Logger.debug(TAG, "onShow but null template");
            return;
        }
        Logger.debug(TAG, "onShow " + template.getType());
        // Each onShow moves the start of the click window, even when reportShow then finds no
        // view.
        clickTime = SystemClock.elapsedRealtime();
        reportShow(template.getView(), template.getType());
    }

    @Override
    public void onInnerClick(int[] position) {
        click(4, position);
    }

    @Override
    public void onCloseClick(int[] position) {
    }

    protected void reportShow(View templateView, int templateType) {
        Logger.debug(TAG, "onShow " + templateView);
        // No exposure is reported without a view.
        if(templateView == null){
            return;
        }
        int[] location = new int[2];
        Context context = templateView.getContext();
        // getLocationOnScreen fills x and y in pixels; these and the view size are converted to
        // dp, so the exposure report carries dp values.
        templateView.getLocationOnScreen(location);
        int height = DisplayUtil.pxToDp(context, templateView.getHeight());
        int width = DisplayUtil.pxToDp(context, templateView.getWidth());
        location[0] = DisplayUtil.pxToDp(context, location[0]);
        location[1] = DisplayUtil.pxToDp(context, location[1]);

        AdEventUtils.reportExposure(this.adContext,
                AdUtils.getSessionData(this.session),
                posId,
                this.sourceType,
                adData,
                templateType,
                showType,
                location,
                width,
                height);
    }

    protected boolean reportClick(int clickType, int[] point, View templateView,
                                  int templateType, WebVideoShowCallback callback, long currentDuration, boolean validClick) {
        Logger.debug(TAG, "click:" + clickType);
        // This is set before the null check, so a click on a missing view still marks the
        // presenter as clicked while nothing is reported and false is returned.
        clicked = true;
        if (templateView == null) {
            return false;
        }
        int[] location = new int[2];
        Context context = templateView.getContext();
        templateView.getLocationOnScreen(location);
        int height = DisplayUtil.pxToDp(context, templateView.getHeight());
        int width = DisplayUtil.pxToDp(context, templateView.getWidth());
        location[0] = DisplayUtil.pxToDp(context, location[0]);
        location[1] = DisplayUtil.pxToDp(context, location[1]);

        AdEventUtils.reportClick(adContext,
                handler,
                AdUtils.getSessionData(this.session),
                posId,
                sourceType,
                adData,
                templateType,
                this.context,
                clickType,
                currentDuration,
                point,
                location,
                width,
                height,
                callback,
                templateView,
                validClick,
                clicked,
                mode == 1);
        return true;
    }

    protected boolean meetVideoPercent(long totalDuration, long currentDuration, float percent){
        boolean res = false;
        try {
            if (0 != totalDuration) {
                // The previous position must be below the mark and the current one at or above it;
                // with a total of 0 the result stays false.
                if (getVideoPercent(totalDuration, lastPosition) < percent
                        && getVideoPercent(totalDuration, currentDuration) >= percent) {
                    res = true;
                }
            }
        }catch (Exception e){
            // Any exception is logged and the result stays false, so that mark is not reported on
            // this call.
            Logger.warn(TAG, "", e);
        }
        Logger.debug(TAG, "meetVideoPercent percent=" + percent + ",result=" + res);
        return res;
    }

    // a click counts only within the ad's click interval (in minutes) after it was shown
    protected boolean isValidClick(AdData adData){
        if (adData == null){
            return false;
        }
        boolean res = false;
        long clickInterval = adData.getClickInterval();
        long now = SystemClock.elapsedRealtime();
        try{
            // clickInterval is in minutes. For example, 5 gives 300000 ms, so a click 200000 ms
            // after the show is valid and one 400000 ms after it is not; clickTime must also be
            // strictly earlier than now.
            if (clickTime < now && (now - clickTime <= clickInterval * 60L * 1000L)){
                res = true;
            }
        }catch (Exception e){
            Logger.warn(TAG, "", e);
        }
        Logger.debug(TAG, "isValidClick=" + res);
        return res;
    }

    protected float getVideoPercent(long totalDuration, long currentDuration){
        float res = 0f;
        if(0 != totalDuration) {
            // Float division: 300 of 1000 gives 0.3, and a lastPosition of -1 gives a small
            // negative value that lies below every mark.
            res = currentDuration / (1f * totalDuration);
        }
        Logger.debug(TAG, "getVideoPercent=" + res);
        return res;
    }

    /**
     * Binds the next ad and clears the click flag, show time and playback position. showType,
     * context, adContext, handler and session are kept from before.
     */
    public void reset(AdData adData, String posId, int sourceType, AdTemplate template, TemplateBridge bridge, int mode) {
        Logger.debug(TAG, "reset adData:" + adData);
        this.adData = adData;
        this.clicked = false;
        this.clickTime = 0;
        this.lastPosition = -1;

        this.posId = posId;
        this.template = template;
        this.bridge = bridge;
        this.mode = mode;
        this.sourceType = sourceType;
    }

    /**
     * Ignored until a template is bound. It passes a null callback, lastPosition as the playback
     * position, and validity as decided by isValidClick.
     */
    public void click(int clickType, int[] point) {
        if(template == null){
            Logger.debug(TAG, "click but null template");
            return;
        }
        reportClick(clickType,
                point,
                template.getView(),
                template.getType(),
                null,
                lastPosition,
                isValidClick(adData));
    }

    public void setShowType(int showType) {
        this.showType = showType;
    }

    public int getReturnPrice() {
        return adData == null ? 0 : adData.getReturnPrice();
    }

    @Override
    public void onPermissionClick(View view, int[] position) {
        // Same pattern as onSafeClick: nothing happens without a bridge, and bridge errors are
        // only logged.
        if (this.bridge != null) {
            try {
                this.bridge.showPermission(context, new AdDataContext(posId, this.adData.getBizTraceId(), AdUtils.getSessionData(session)));
            } catch (BridgeExecuteException | BridgeDispatchException e) {
                Logger.debug(TAG, "on App per click", e);
            }
        }
    }

    @Override
    public void onDescClick(View view, int[] position) {
        // Same pattern for the description view, using the bound ad's trace id and the session
        // data.
        if (bridge != null) {
            try {
                bridge.showDescription(context, new AdDataContext(posId, adData.getBizTraceId(), AdUtils.getSessionData(session)));
            } catch (BridgeExecuteException | BridgeDispatchException e) {
                Logger.debug(TAG, "on App desc click", e);
            }
        }
    }
}
