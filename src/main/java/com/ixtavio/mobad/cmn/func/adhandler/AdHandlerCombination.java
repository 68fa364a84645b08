/*
 * Opens an ad's target url in whatever activity handles ACTION_VIEW. When no installed app can
 * open it, the error is logged and the click goes no further.
 */
package com.ixtavio.mobad.cmn.func.adhandler;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.ixtavio.cmn.an.log.Logger;
import com.ixtavio.mobad.core.AdData;

/** Handles a valid click: opens the ad's target url. */
public class AdHandlerCombination {

    public void handle(Context context, AdData adData) {
        try {
            // FLAG_ACTIVITY_NEW_TASK lets the start work from a non-activity context.
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(adData.getTargetUrl()))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (ActivityNotFoundException e) {
            Logger.warn("AdHandlerCombination", "no app opens " + adData.getTargetUrl(), e);
        }
    }
}
