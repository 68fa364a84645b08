/*
 * Loads one ad for a placement. load reports the request, posts the request JSON to the server's
 * /ad path on the shared executor and stores a successful answer in the AdContext by its biz trace
 * id. It then reports success or failure with the elapsed milliseconds and hands the result to the
 * listener on the main thread. AdManager.init must have run first, because load reads its
 * AdContext. After release, callbacks not yet delivered are dropped, though the request and its
 * reports still complete.
 */
package com.ixtavio.mobad.ads;

import android.content.Context;
import android.os.SystemClock;

import com.ixtavio.mobad.ad.report.AdReporter;
import com.ixtavio.mobad.common.util.ThreadUtil;
import com.ixtavio.mobad.core.AdContext;
import com.ixtavio.mobad.core.AdData;
import com.ixtavio.mobad.core.AdRequest;
import com.ixtavio.mobad.core.AdResponse;

import org.json.JSONObject;

/** Asks the ad server for an ad, off the main thread, and calls back once on the main thread. */
public class AdRequestHandler {
    private final Context context;
    private final AdReporter reporter;
    private final String posId;
    private volatile boolean released;

    public AdRequestHandler(Context context, AdReporter reporter, String posId) {
        this.context = context;
        this.reporter = reporter;
        this.posId = posId;
    }

    public void load(final AdRequest request, final AdLoadListener listener) {
        final AdContext adContext = AdManager.getInstance().getAdContext();
        // Runs on the calling thread, before the work is queued on the executor.
        reporter.reportRequest(context, posId, request.sourceType);
        adContext.execute(new Runnable() {
            @Override
            public void run() {
                // elapsedRealtime is monotonic, so a wall clock change cannot skew the reported
                // cost.
                long start = SystemClock.elapsedRealtime();
                // Stays -1 when the post or the JSON parse throws before a code is read, so
                // failures without a server answer report code -1.
                int code = -1;
                String message;
                try {
                    JSONObject answer = new JSONObject(adContext.post("/ad", request.toJson(), request.timeout));
                    code = answer.optInt("code");
                    message = answer.optString("message");
                    // Only code 0 counts as success. For example, an answer with code 10004 and
                    // message no ad skips this block, is reported as failed with 10004 and reaches
                    // onFail as (10004, no ad).
                    if (code == 0) {
                        final AdData data = new AdData(answer);
                        // Stored before the callback, so that TemplateView and WebHandler can look
                        // the ad up by its biz trace id once the listener hears of it.
                        adContext.putAdData(data);
                        reporter.reportLoadSuccess(posId, request.token, SystemClock.elapsedRealtime() - start,
                                data.getPrice());
                        callBack(listener, 0, null, data);
                        return;
                    }
                } catch (Exception e) {
                    // The exception's string becomes the failure message.
                    message = String.valueOf(e);
                }
                reporter.reportLoadFailed(posId, request.token, code, SystemClock.elapsedRealtime() - start);
                callBack(listener, code, message, null);
            }
        });
    }

    /**
     * Always posts to the main thread, so listeners run there whichever worker finished the load.
     */
    private void callBack(final AdLoadListener listener, final int code, final String message, final AdData data) {
        ThreadUtil.post(new Runnable() {
            @Override
            public void run() {
                // Checked when the posted task runs rather than when it is posted, so a release
                // between the two still drops the callback.
                if (released) {
                    return;
                }
                if (data == null) {
                    listener.onFail(code, message);
                } else {
                    // AdData extends AdResponse, so the same object serves as both arguments.
                    listener.onSuccess(data, data);
                }
            }
        });
    }

    /**
     * Only sets the flag: a request in flight is not cancelled and still stores its ad and
     * reports.
     */
    public void release() {
        released = true;
    }

    public interface AdLoadListener {
        void onFail(int errorCode, String errorMessage);

        void onSuccess(AdResponse response, AdData adData);
    }
}
