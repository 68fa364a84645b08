package com.ixtavio.mobad.ad.privacy;

import android.content.Context;

/** Shows an ad's compliance page (type 0 privacy, 1 permission, 2 introduction). */
public interface PrivacyListener {
    void show(Context context, int type, ComplianceInfo info, Object extra);

    void release();
}
