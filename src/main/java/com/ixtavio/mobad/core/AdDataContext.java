/*
 * Immutable carrier of a placement id, an ad's biz trace id and session data; WebHandler looks the
 * ad up by the trace id.
 */
package com.ixtavio.mobad.core;

public class AdDataContext {
    public final String posId;
    public final String bizTraceId;
    public final String sessionData;

    public AdDataContext(String posId, String bizTraceId, String sessionData) {
        this.posId = posId;
        this.bizTraceId = bizTraceId;
        this.sessionData = sessionData;
    }
}
