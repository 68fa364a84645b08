/*
 * Receives reports of requests, load results, clicks, exposures, closes and generic events, and
 * supplies per-source VIP flags, an eCPM threshold and report parameters. AdRequestHandler calls
 * reportRequest on the calling thread before each request is queued. It calls reportLoadSuccess or
 * reportLoadFailed from a worker thread, passing the elapsed milliseconds.
 */
package com.ixtavio.mobad.ad.report;

import android.content.Context;

import java.util.Map;

/** The SDK core's reporter, handed in by the caller. */
public interface AdReporter {
    void startLoad();

    void reportRequest(Context context, String posId, int adType);

    void reportLoadSuccess(String posId, String requestId, long costMs, int ecpm);

    void reportLoadFailed(String posId, String requestId, int code, long costMs);

    void reportLoadFailedWithExtras(String posId, String requestId, int code, long costMs, Map<String, String> extras);

    void reportClick(String posId, String requestId, String clickArea, boolean first, int[] location, String viewInfo);

    void reportExpose(String posId, String requestId, boolean first, int bidFloor, String viewInfo);

    void reportClose(String posId, String requestId);

    void reportEvent(String event, Map<String, String> params);

    boolean isVipEnabled(int adSource);

    long getEcpmThreshold();

    Map<String, String> getReportParams();
}
