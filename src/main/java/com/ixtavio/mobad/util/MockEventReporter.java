/*
 * Posts a mock_click event through AdEventUtils on the AdManager's ad context. The position id,
 * template type, mock event value and disallow flag are sent as alternating key and value
 * arguments.
 */
package com.ixtavio.mobad.util;

import android.content.Context;

import com.ixtavio.mobad.ads.AdManager;
import com.ixtavio.mobad.ads.ad.AdEventUtils;

/** Reports a click that a template caught as mocked. */
public class MockEventReporter {

    public static void report(Context context, String posId, String templateType, int clickMockEvent,
            boolean disAllowClick) {
        AdEventUtils.post(AdManager.getInstance().getAdContext(), "mock_click", "posId", posId, "templateType",
                templateType, "clickMockEvent", clickMockEvent, "disAllowClick", disAllowClick);
    }
}
