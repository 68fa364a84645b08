/*
 * Holds the source type constant sent with requests. It also builds the session JSON string of
 * user id, channel and extra info, returning an empty string if building throws.
 */
package com.ixtavio.mobad.ads;

import org.json.JSONException;
import org.json.JSONObject;

public class AdUtils {
    public static final int SOURCE_TYPE = 1;

    public static String getSessionData(AdSession session) {
        try {
            return new JSONObject().put("userId", session.getUserId()).put("channel", session.getChannel())
                    .put("extraInfo", session.getExtraInfo()).toString();
        } catch (JSONException e) {
            return "";
        }
    }
}
