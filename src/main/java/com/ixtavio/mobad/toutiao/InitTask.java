/*
 * Runs the SDK start-up for TTAdCreator as a posted task: it initializes the SDK with the given
 * config and the creator's reporter, then starts it with a callback. On success the callback
 * stores the SDK loader in the creator's adSdk field, which the creator's ad factories depend on,
 * and then notifies the listener. On failure the listener gets a message built from the error code
 * and text.
 */
package com.ixtavio.mobad.toutiao;

import android.content.Context;
import android.os.SystemClock;

import com.bytedance.sdk.openadsdk.TTAdConfig;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.ixtavio.cmn.an.log.Logger;
import com.ixtavio.mobad.ad.InitListener;
import com.ixtavio.mobad.tt.sdk.TTAdParams;
import com.ixtavio.mobad.tt.sdk.TTSdkInitializer;

class InitTask implements Runnable {
    final TTAdCreator creator;
    final Context context;
    final TTAdConfig config;
    /**
     * Elapsed-realtime timestamp taken when the task was built; success logs the difference, so a
     * task built at 1000 and succeeding at 1800 logs time =800.
     */
    final long startTime;
    final InitListener listener;
    InitTask(TTAdCreator creator, Context context, TTAdConfig config, long startTime, InitListener listener) {
        this.creator = creator;
        this.context = context;
        this.config = config;
        this.startTime = startTime;
        this.listener = listener;
    }
    @Override
    public void run() {
        TTSdkInitializer.init(context, config, creator.adReporter, TTAdParams.of("", ""));
        TTSdkInitializer.start(new TTAdSdk.Callback() {
            @Override
            public void success() {
                Logger.debug("TTAdCreator", "success: "
                        + TTSdkInitializer.isReady(creator.adReporter, TTAdParams.of("", "")) +
                        ", time =" + (SystemClock.elapsedRealtime() - startTime));
                // Set before listener.onSuccess so that any ad creation the listener triggers
                // already sees a non-null loader.
                creator.adSdk = TTSdkInitializer.getLoader();
                listener.onSuccess();
            }

            @Override
            public void fail(int code, String msg) {
                String errmsg = "fail:  code = " + code + " msg = " + msg;
                Logger.debug("TTAdCreator", errmsg);
                listener.onFail(errmsg);
            }
        }, creator.adReporter, TTAdParams.of("", ""));
    }
}
