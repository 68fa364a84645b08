/*
 * Opens one of an ad's three compliance pages, safe info, permission or description, for the ad
 * named in the data context. Failures surface as the bridge's dispatch or execute exceptions.
 */
package com.ixtavio.mobad.core.template;

import android.content.Context;

import com.ixtavio.mobad.core.AdDataContext;
import com.ixtavio.process.bridge.provider.BridgeDispatchException;
import com.ixtavio.process.bridge.provider.BridgeExecuteException;

/** Opens an ad's compliance pages. */
public interface TemplateBridge {
    void showSafeInfo(Context context, AdDataContext data) throws BridgeExecuteException, BridgeDispatchException;

    void showPermission(Context context, AdDataContext data) throws BridgeExecuteException, BridgeDispatchException;

    void showDescription(Context context, AdDataContext data) throws BridgeExecuteException, BridgeDispatchException;
}
