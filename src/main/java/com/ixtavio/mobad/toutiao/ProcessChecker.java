package com.ixtavio.mobad.toutiao;

import android.app.Application;
import android.content.Context;

class ProcessChecker {

    /** Whether this is the app's main process. */
    static boolean isCurrentProcess(Context context) {
        return context.getPackageName().equals(Application.getProcessName());
    }
}
