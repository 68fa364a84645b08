/*
 * Static entry point to the CSJ SDK. init hands the config to TTAdSdk, start starts the SDK with a
 * callback, and isReady asks TTAdSdk whether it is ready. A single shared TTSdkLoader is handed
 * out for creating ad loaders.
 */
package com.ixtavio.mobad.tt.sdk;

import android.content.Context;

import com.bytedance.sdk.openadsdk.TTAdConfig;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.ixtavio.cmn.an.log.Logger;
import com.ixtavio.mobad.ad.report.AdReporter;

/** Hands the CSJ SDK's init and start on to TTAdSdk. */
public class TTSdkInitializer {
    private static final TTSdkLoader LOADER = new TTSdkLoader();

    public static void init(Context context, TTAdConfig config, AdReporter reporter, TTAdParams params) {
        Logger.debug("TTSdkInitializer", "init appId:" + config.getAppId());
        TTAdSdk.init(context, config);
    }

    public static void start(TTAdSdk.Callback callback, AdReporter reporter, TTAdParams params) {
        TTAdSdk.start(callback);
    }

    public static boolean isReady(AdReporter reporter, TTAdParams params) {
        return TTAdSdk.isSdkReady();
    }

    public static TTSdkLoader getLoader() {
        return LOADER;
    }
}
