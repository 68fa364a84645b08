/*
 * Only logs the app's package name through Logger, which stays silent until a logger is set.
 */
package com.heytap.nearx.cloudconfig.stat

import android.content.Context
import com.heytap.nearx.cloudconfig.util.Logger

object Statistics {
    fun init(context: Context, uniqueId: String) = Logger.d("Statistics", "statistics of ${context.packageName}")
}
