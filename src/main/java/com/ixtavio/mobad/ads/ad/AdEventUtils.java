/*
 * Sends analytics events to the ad server. Each report method flattens its arguments into
 * alternating name and value pairs and calls post. post builds a JSON body with an event field and
 * sends it to the /event path on the AdContext executor, with a 10 second timeout. Errors are
 * logged and dropped and the server's answer is ignored, so callers neither wait for a report nor
 * see its result. Events carry the ad's biz trace id taken from its AdData, or an empty string
 * when the ad is null; reportFeedback takes the id directly.
 */
package com.ixtavio.mobad.ads.ad;

import android.content.Context;
import android.view.View;

import com.ixtavio.cmn.an.log.Logger;
import com.ixtavio.mobad.cmn.func.adhandler.AdHandlerCombination;
import com.ixtavio.mobad.core.AdContext;
import com.ixtavio.mobad.core.AdData;
import com.ixtavio.mobad.web.WebVideoShowCallback;

import org.json.JSONObject;

/** Posts each ad event, its name and values, to the ad server off the main thread. */
public class AdEventUtils {
    private static final String TAG = "Ads-AdEventUtils";

    /**
     * values must alternate a String name and its value. An odd count makes the last lookup throw
     * inside the task; the catch logs it, and the event is not sent.
     */
    public static void post(final AdContext adContext, final String event, final Object... values) {
        adContext.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject body = new JSONObject().put("event", event);
                    for (int i = 0; i < values.length; i += 2) {
                        // JSONObject.wrap turns arrays such as the int[] location into JSON arrays
                        // and boxes primitives. The cast throws, and the event is dropped, if a
                        // name is not a String.
                        body.put((String) values[i], JSONObject.wrap(values[i + 1]));
                    }
                    // 10000 ms bounds both connecting and each read.
                    adContext.post("/event", body, 10000);
                } catch (Exception e) {
                    Logger.warn(TAG, "report " + event, e);
                }
            }
        });
    }

    /**
     * A null ad yields an empty trace id instead of a null pointer exception.
     */
    private static String traceId(AdData adData) {
        return adData == null ? "" : adData.getBizTraceId();
    }

    public static void reportShowFail(AdContext adContext, String sessionData, String posId, int sourceType,
            AdData adData, int templateType, String stage, String errorCode) {
        post(adContext, "show_fail", "posId", posId, "sourceType", sourceType, "bizTraceId", traceId(adData),
                "templateType", templateType, "stage", stage, "errorCode", errorCode, "sessionData", sessionData);
    }

    public static void reportRenderSuccess(AdContext adContext, String sessionData, String posId, int sourceType,
            AdData adData, int templateType) {
        post(adContext, "render_success", "posId", posId, "sourceType", sourceType, "bizTraceId", traceId(adData),
                "templateType", templateType, "sessionData", sessionData);
    }

    public static void reportExposure(AdContext adContext, String sessionData, String posId, int sourceType,
            AdData adData, int templateType, int showType, int[] location, int width, int height) {
        post(adContext, "exposure", "posId", posId, "sourceType", sourceType, "bizTraceId", traceId(adData),
                "templateType", templateType, "showType", showType, "location", location, "width", width,
                "height", height, "sessionData", sessionData);
    }

    /** Reports the click; a valid one is handed on to the handler, which opens the ad. */
    public static void reportClick(AdContext adContext, AdHandlerCombination handler, String sessionData,
            String posId, int sourceType, AdData adData, int templateType, Context context, int clickType,
            long currentDuration, int[] point, int[] location, int width, int height, WebVideoShowCallback callback,
            View templateView, boolean validClick, boolean clicked, boolean videoMode) {
        // The click event is queued whether or not the click is valid; validClick is only recorded
        // in it.
        post(adContext, "click", "posId", posId, "sourceType", sourceType, "bizTraceId", traceId(adData),
                "templateType", templateType, "clickType", clickType, "currentDuration", currentDuration,
                "point", point, "location", location, "width", width, "height", height, "validClick", validClick,
                "videoMode", videoMode, "sessionData", sessionData);
        // Runs on the calling thread right after queuing the report, without waiting for the
        // report to be sent.
        if (validClick && handler != null) {
            handler.handle(context, adData);
        }
    }

    public static void reportVideoProgress(AdContext adContext, String posId, int sourceType, AdData adData,
            int progress, long totalDuration, long currentDuration, boolean shouldReport, String sessionData) {
        // When shouldReport is false, nothing is queued.
        if (shouldReport) {
            post(adContext, "video_progress", "posId", posId, "sourceType", sourceType, "bizTraceId",
                    traceId(adData), "progress", progress, "totalDuration", totalDuration, "currentDuration",
                    currentDuration, "sessionData", sessionData);
        }
    }

    public static void reportFeedbackClick(AdContext adContext, String posId, int sourceType, AdData adData,
            int[] position, String sessionData) {
        post(adContext, "feedback_click", "posId", posId, "sourceType", sourceType, "bizTraceId", traceId(adData),
                "position", position, "sessionData", sessionData);
    }

    public static void reportFeedback(AdContext adContext, String posId, int sourceType, String bizTraceId,
            int tagType, boolean closed, String sessionData) {
        // tagType is sent under the name tag.
        post(adContext, "feedback", "posId", posId, "sourceType", sourceType, "bizTraceId", bizTraceId, "tag",
                tagType, "closed", closed, "sessionData", sessionData);
    }
}
