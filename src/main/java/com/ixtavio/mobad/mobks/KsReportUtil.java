/*
 * Builds the inputs for KS reports. getViewInfo packs a view's size, on-screen x and y,
 * transparency and cover ratio into one JSON string. buildExposureFailedReason wraps the winning
 * eCPM in a KS exposure-failure reason.
 */
package com.ixtavio.mobad.mobks;

import android.view.View;

import com.ixtavio.mobad.common.util.ViewUtil;
import com.kwad.sdk.api.AdExposureFailedReason;

import org.json.JSONException;
import org.json.JSONObject;

public class KsReportUtil {

    public static String getViewInfo(View view) {
        int[] location = ViewUtil.getViewLocation(view);
        try {
            return new JSONObject().put("width", view.getWidth()).put("height", view.getHeight())
                    .put("x", location[0]).put("y", location[1])
                    .put("transparency", ViewUtil.getTransparency(view))
                    .put("coverRatio", ViewUtil.getCoverRatio(view)).toString();
        } catch (JSONException e) {
            // Callers get an empty string instead of an exception when the JSON cannot be built.
            return "";
        }
    }

    public static AdExposureFailedReason buildExposureFailedReason(int ecpm) {
        AdExposureFailedReason reason = new AdExposureFailedReason();
        reason.winEcpm = ecpm;
        return reason;
    }
}
