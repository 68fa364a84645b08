/*
 * Small static helpers: a global debug log sink, context and thread checks, and an app id lookup
 * that returns null when the manifest has no meta-data or the value is not a string.
 */
package com.heytap.nearx.cloudconfig.util

import android.content.Context
import android.content.pm.PackageManager
import android.os.Looper
import com.heytap.common.CommonLogger

object Logger {
    /**
     * Volatile, so a logger set on one thread is seen by all threads; until one is set, d drops
     * messages.
     */
    @Volatile
    private var logger: CommonLogger? = null

    fun setLogger(logger: CommonLogger) {
        this.logger = logger
    }

    fun d(tag: String, msg: String) {
        logger?.d(tag, msg)
    }
}

object DeviceUtils {
    fun getContext(context: Context): Context? = context.applicationContext

    /**
     * Returns false on a thread that has no Looper, because myLooper returns null there.
     */
    fun isMainThread() = Looper.myLooper() == Looper.getMainLooper()
}

object Utils {
    /** The app id from the manifest's meta-data "nearx_app_id". */
    fun getAppId(context: Context): String? = context.packageManager
        .getApplicationInfo(context.packageName, PackageManager.GET_META_DATA).metaData?.getString("nearx_app_id")
}
