/*
 * Holds a context and extras given at construction, plus a server filter that can be set later.
 * The class has no getters for any of them.
 */
package com.ixtavio.mobad.core;

import android.content.Context;
import android.os.Bundle;

import com.ixtavio.process.bridge.filter.ServerFilter;

public class AdRequestConfig {
    private final Context context;
    private final Bundle extras;
    private ServerFilter serverFilter;

    public AdRequestConfig(Context context, Bundle extras) {
        this.context = context;
        this.extras = extras;
    }

    public void setServerFilter(ServerFilter serverFilter) {
        this.serverFilter = serverFilter;
    }
}
