/*
 * Reads the display metrics of the context's resources. pxToDp rounds px / density, so 1080 px at
 * density 2.75 gives 393 dp.
 */
package com.ixtavio.cmn.an.device.screen;

import android.content.Context;

public class DisplayUtil {

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int pxToDp(Context context, int px) {
        return Math.round(px / context.getResources().getDisplayMetrics().density);
    }
}
