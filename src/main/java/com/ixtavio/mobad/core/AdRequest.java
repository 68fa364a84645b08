/*
 * Immutable description of one ad request. toJson sends every field except timeout, which
 * AdRequestHandler passes to the post as the connect and read timeout in milliseconds.
 */
package com.ixtavio.mobad.core;

import org.json.JSONException;
import org.json.JSONObject;

public class AdRequest {
    public final String token;
    public final String posId;
    public final int sourceType;
    public final int timeout;
    private final String userId;
    private final String extraInfo;
    private final String channel;
    private final String adParams;
    private final String sessionData;

    public AdRequest(String token, String posId, int sourceType, int timeout, String userId, String extraInfo,
            String channel, String adParams, String sessionData) {
        this.token = token;
        this.posId = posId;
        this.sourceType = sourceType;
        this.timeout = timeout;
        this.userId = userId;
        this.extraInfo = extraInfo;
        this.channel = channel;
        this.adParams = adParams;
        this.sessionData = sessionData;
    }

    public JSONObject toJson() throws JSONException {
        // A null field is left out, because org.json's put removes the name when the value is
        // null.
        return new JSONObject().put("token", token).put("posId", posId).put("sourceType", sourceType)
                .put("userId", userId).put("extraInfo", extraInfo).put("channel", channel)
                .put("adParams", adParams).put("sessionData", sessionData);
    }
}
