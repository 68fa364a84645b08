/*
 * Value types that describe the app and the device. The data classes compare by content, so equal
 * parameters, extMap included, give equal keys.
 */
package com.heytap.nearx.cloudconfig.device

import android.content.Context
import android.os.Build

/**
 * Build.BRAND and Build.MODEL are read as defaults on each construction.
 */
data class DeviceParams(
    val region: String = "CN",
    val brand: String = Build.BRAND,
    val model: String = Build.MODEL,
    val channelId: Int = 0,
    val extMap: Map<String, String> = emptyMap()
) {
    fun createKey(productId: String) = CloudInstanceKey(productId, this)
}

data class CloudInstanceKey(val productId: String, val params: DeviceParams)

class DeviceIdentity(context: Context) {
    val packageName: String = context.packageName
    private val info = context.packageManager.getPackageInfo(packageName, 0)
    /**
     * longVersionCode keeps versionCodeMajor in its high 32 bits, and toInt keeps only the low
     * versionCode.
     */
    val versionCode = info.longVersionCode.toInt()
    val versionName: String = info.versionName ?: ""
}

data class DeviceInfo(
    val appId: String,
    val region: String,
    val packageName: String,
    val versionCode: Int,
    val model: String,
    val brand: String,
    val versionName: String = "",
    val channelId: Int = 0,
    val extMap: Map<String, String> = emptyMap()
) {
    val productVersion get() = versionName
}
