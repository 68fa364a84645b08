/*
 * Immutable pair of app id and position id, made only through of, and passed along with CSJ SDK
 * calls.
 */
package com.ixtavio.mobad.tt.sdk;

public class TTAdParams {
    public final String appId;
    public final String posId;

    private TTAdParams(String appId, String posId) {
        this.appId = appId;
        this.posId = posId;
    }

    public static TTAdParams of(String appId, String posId) {
        return new TTAdParams(appId, posId);
    }
}
