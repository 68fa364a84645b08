/*
 * Reads a view's screen location, its alpha and the percent of it hidden.
 */
package com.ixtavio.mobad.common.util;

import android.graphics.Rect;
import android.view.View;

public class ViewUtil {

    public static int[] getViewLocation(View view) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        return location;
    }

    public static float getTransparency(View view) {
        return view.getAlpha();
    }

    /** Percent of the view that is not visible on screen. */
    public static int getCoverRatio(View view) {
        Rect rect = new Rect();
        // The long product avoids int overflow for large views.
        long area = (long) view.getWidth() * view.getHeight();
        // A view with no area, or with no part visible, counts as fully covered.
        if (area == 0 || !view.getGlobalVisibleRect(rect)) {
            return 100;
        }
        // For example, a 200 by 100 view with a visible rect of 200 by 50 gives 100 - 1000000 /
        // 20000 = 50.
        return (int) (100 - 100L * rect.width() * rect.height() / area);
    }
}
