/*
 * Process-wide singleton holding the current AdContext. init must run before getAdContext is used,
 * since it returns null until then, and each init replaces the context along with its stored ads.
 * The field is volatile, so a context set on one thread is seen by all threads.
 */
package com.ixtavio.mobad.ads;

import android.content.Context;

import com.ixtavio.mobad.core.AdContext;

public class AdManager {
    private static final AdManager INSTANCE = new AdManager();
    private volatile AdContext adContext;

    public static AdManager getInstance() {
        return INSTANCE;
    }

    /** Points the SDK at its ad server. */
    public void init(Context context, String serverUrl) {
        adContext = new AdContext(context.getApplicationContext(), serverUrl);
    }

    public AdContext getAdContext() {
        return adContext;
    }
}
