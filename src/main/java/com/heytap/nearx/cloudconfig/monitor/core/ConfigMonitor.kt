/*
 * Only logs the package name through Logger, which stays silent until a logger is set.
 */
package com.heytap.nearx.cloudconfig.monitor.core

import android.content.Context
import com.heytap.nearx.cloudconfig.util.Logger

object ConfigMonitor {
    fun init(context: Context, packageName: String) = Logger.d("ConfigMonitor", "monitoring configs of $packageName")
}
