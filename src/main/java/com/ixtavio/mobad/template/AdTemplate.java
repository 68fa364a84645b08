/*
 * Defines an ad template: a view with a type, rendered from MaterialData, reporting to a
 * TemplateListener until destroyed. Every TemplateListener method has an empty default body, so
 * any event a host doesn't override is silently dropped. Through it a template reports render
 * results, clicks on its parts or areas, compliance links, video state and progress, and download
 * state.
 */
package com.ixtavio.mobad.template;

import android.view.View;

import com.ixtavio.mobad.template.data.MaterialData;

import java.util.Map;

public interface AdTemplate {
    View getView();

    int getType();

    void setListener(TemplateListener listener);

    void render(MaterialData data);

    void destroy();

    /** What a template tells its host; each host overrides only what it handles. */
    interface TemplateListener {
        default void onRenderSuccess() {
        }

        default void onRenderFailed(int errorCode) {
        }

        default void onDecodeBitmapFailed(int code) {
        }

        default void onError(int code, String message) {
        }

        default void onShow(Map<String, String> map) {
        }

        default void onClick(View view, int[] clickPos) {
        }

        /**
         * onCloseClick is overloaded, with the view and position or with the position only. A host
         * must override the one its template actually calls, or the close is lost.
         */
        default void onCloseClick(View view, int[] pos) {
        }

        default void onCloseClick(int[] position) {
        }

        default void onFeedbackClick(View view, int[] position) {
        }

        default void onPrivacyClick(View view, int[] pos) {
        }

        default void onPermissionClick(View view, int[] pos) {
        }

        default void onIntroductionClick(View view, int[] pos) {
        }

        default void onSafeClick(View view, int[] position) {
        }

        default void onDescClick(View view, int[] position) {
        }

        default void onMuteClick(View view, int[] pos) {
        }

        default void onButtonClick(View view, int[] clickPos) {
        }

        default void onImageClick(View view, int[] clickPos) {
        }

        default void onVideoClick(View view, int[] clickPos) {
        }

        default void onSkipClick(View view, int[] pos) {
        }

        default void onReplayClick(View view, int[] pt) {
        }

        default void onNormalClick(View view, int[] position) {
        }

        default void onLogoClick(View view, int[] position) {
        }

        default void onTitleClick(View view, int[] position) {
        }

        default void onSourceClick(View view, int[] position) {
        }

        default void onAdMarkClick(View view, int[] position) {
        }

        default void onCouponsClick(View view, int[] position) {
        }

        default void onInnerClick(int[] position) {
        }

        /**
         * onAreaClick is also overloaded: by view with a skip flag, or by an area number. As with
         * onCloseClick, overriding the wrong overload receives nothing.
         */
        default void onAreaClick(View view, int[] pt, boolean skiped) {
        }

        default void onAreaClick(int area, int[] position) {
        }

        default void onViewClick(View view, int[] position, boolean handled) {
        }

        default void onViewMockEventIntercept(View view, int clickMockEvent, boolean disAllowClick) {
        }

        default void onInteractionClick(int actionId, int[] pos) {
        }

        default void onShake(int[] pos) {
        }

        default void onSlide(int[] pos) {
        }

        default void onReport(Map<String, String> extra) {
        }

        default void onVideoStateChanged(View view, int actionId, boolean skiped) {
        }

        /**
         * The onVideo* progress callbacks take position first, then total.
         */
        default void onVideoProgress(long position, long total) {
        }

        default void onVideoPaused(long position, long total) {
        }

        default void onVideoResumed(long position, long total) {
        }

        default void onVideoCompleted(long position, long total) {
        }

        /**
         * onProgress takes the current position first.
         */
        default void onProgress(long currentPosition, long totalDuration) {
        }

        /**
         * onComplete and the buffering callbacks take the total duration first, the reverse of
         * onProgress. Swapping the arguments in an override swaps the values.
         */
        default void onComplete(long totalDuration, long currentPosition) {
        }

        default void onBufferingStart(long totalDuration, long currentPosition) {
        }

        default void onBufferingEnd(long totalDuration, long currentPosition) {
        }

        default void onDownloadProgress(int percent) {
        }

        default void onDownloadStatusChanged(int status, String packageName) {
        }
    }
}
