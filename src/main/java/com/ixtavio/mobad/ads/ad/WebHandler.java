/*
 * Implements the template bridge by opening one of a loaded ad's compliance URLs in whatever
 * activity handles a view intent. The three show methods map to page types 0 privacy, 1 permission
 * and 2 introduction. open looks the ad up in the AdManager's AdContext by the biz trace id.
 * Missing pages and missing handlers surface as the bridge's dispatch and execute exceptions.
 */
package com.ixtavio.mobad.ads.ad;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.ixtavio.mobad.ad.privacy.ComplianceInfo;
import com.ixtavio.mobad.ads.AdManager;
import com.ixtavio.mobad.ads.AdOptions;
import com.ixtavio.mobad.core.AdData;
import com.ixtavio.mobad.core.AdDataContext;
import com.ixtavio.mobad.core.AdRequestConfig;
import com.ixtavio.mobad.core.template.TemplateBridge;
import com.ixtavio.process.bridge.provider.BridgeDispatchException;
import com.ixtavio.process.bridge.provider.BridgeExecuteException;

/** Opens a loaded ad's compliance pages in a browser. */
public class WebHandler implements TemplateBridge {

    public WebHandler(AdRequestConfig config, AdOptions options) {
    }

    @Override
    public void showSafeInfo(Context context, AdDataContext data) throws BridgeExecuteException, BridgeDispatchException {
        open(context, data, 0);
    }

    @Override
    public void showPermission(Context context, AdDataContext data) throws BridgeExecuteException, BridgeDispatchException {
        open(context, data, 1);
    }

    @Override
    public void showDescription(Context context, AdDataContext data) throws BridgeExecuteException, BridgeDispatchException {
        open(context, data, 2);
    }

    private void open(Context context, AdDataContext data, int type) throws BridgeExecuteException,
            BridgeDispatchException {
        // Requires AdManager.init, and the ad must have been stored by a successful load.
        AdData adData = AdManager.getInstance().getAdContext().getAdData(data.bizTraceId);
        ComplianceInfo info = adData == null ? null : adData.getComplianceInfo();
        // Any type other than 0 or 1 falls through to the introduction URL.
        String url = info == null ? null : type == 0 ? info.getPrivacyUrl()
                : type == 1 ? info.getPermissionUrl() : info.getIntroductionUrl();
        // Catches a missing ad, missing info and an empty URL alike. For example, type 1 with an
        // empty permission URL throws with the message no compliance page 1 for ad, followed by
        // the trace id.
        if (TextUtils.isEmpty(url)) {
            throw new BridgeDispatchException("no compliance page " + type + " for ad " + data.bizTraceId);
        }
        try {
            // NEW_TASK lets the activity start from a context that is not an Activity.
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (ActivityNotFoundException e) {
            throw new BridgeExecuteException(e.getMessage());
        }
    }
}
