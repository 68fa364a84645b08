/*
 * Keeps all configs in one JSON document that is loaded from the file at construction and
 * rewritten whole on each change. Every method locks the instance, so reads and writes do not
 * interleave.
 */
package com.heytap.nearx.cloudconfig.datasource

import android.content.Context
import com.heytap.common.CommonLogger
import com.heytap.nearx.cloudconfig.Env
import org.json.JSONObject
import java.io.File

/** Stores each config's type, version and content, and the product version, in the app's files dir. */
class LocalDataSource(
    context: Context,
    env: Env,
    productId: String,
    appVersion: String,
    deviceInfo: String,
    logger: CommonLogger,
    autoRegisterReceiver: Boolean,
    deviceParams: String
) {
    /**
     * There is one file per product and Env name, for example nearx_cloudconfig_p1_RELEASE.json.
     */
    private val file = File(context.filesDir, "nearx_cloudconfig_${productId}_$env.json")
    /**
     * A malformed existing file makes construction throw. Without a file, the document starts with
     * an empty configs object, which the next line relies on.
     */
    private val data = if (file.exists()) JSONObject(file.readText()) else JSONObject().put("configs", JSONObject())
    private val configs = data.getJSONObject("configs")

    @Synchronized
    fun version() = data.optInt("version")

    @Synchronized
    fun setVersion(version: Int) {
        data.put("version", version)
        file.writeText(data.toString())
    }

    /** The config's (type, version, content), or null. */
    @Synchronized
    fun config(configId: String) = configs.optJSONObject(configId)?.let {
        // A stored entry that lacks any of the three fields throws JSONException.
        Triple(it.getInt("type"), it.getInt("version"), it.getString("content"))
    }

    @Synchronized
    fun configIds() = configs.keys().asSequence().toList()

    @Synchronized
    fun save(configId: String, type: Int, version: Int, content: String) {
        configs.put(configId, JSONObject().put("type", type).put("version", version).put("content", content))
        file.writeText(data.toString())
    }
}
