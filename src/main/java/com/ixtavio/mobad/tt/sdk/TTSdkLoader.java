/*
 * Creates CSJ ad loaders for a context through TTAdSdk's ad manager; TTSdkInitializer shares one
 * instance.
 */
package com.ixtavio.mobad.tt.sdk;

import android.content.Context;

import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.ixtavio.mobad.ad.report.AdReporter;

public class TTSdkLoader {

    public TTAdNative createAdNative(Context context, AdReporter reporter, TTAdParams params) {
        return TTAdSdk.getAdManager().createAdNative(context);
    }
}
