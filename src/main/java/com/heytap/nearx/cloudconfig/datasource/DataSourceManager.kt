/*
 * Keeps configs in a LocalDataSource and mirrors them into one CloudConfigState per id.
 * initConfigs seeds the store from bundled sources, then gives the caller the stored ids and an
 * action that publishes them. checkUpdate posts the stored versions to the gateway, then saves
 * each returned config, publishes it and reports it to the controller. A failed check returns
 * false, reports the exception and asks the retry policy, if one is registered, to try again.
 */
package com.heytap.nearx.cloudconfig.datasource

import android.content.Context
import com.heytap.nearx.cloudconfig.CloudConfigCtrl
import com.heytap.nearx.cloudconfig.api.AreaHost
import com.heytap.nearx.cloudconfig.api.ConfigStateListener
import com.heytap.nearx.cloudconfig.api.Source
import com.heytap.nearx.cloudconfig.bean.CloudConfigState
import com.heytap.nearx.cloudconfig.device.DeviceInfo
import com.heytap.nearx.cloudconfig.retry.IRetryPolicy
import com.heytap.nearx.net.IHttpClient
import org.json.JSONObject
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArraySet

/** Loads local sources into the store, asks the gateway for newer configs, and keeps each config's state. */
class DataSourceManager private constructor(
    private val ctrl: CloudConfigCtrl,
    private val productId: String,
    private val store: LocalDataSource
) {
    /**
     * getOrPut on a ConcurrentMap goes through putIfAbsent, so racing threads still share a single
     * state per id and its observers see every later update.
     */
    private val states = ConcurrentHashMap<String, CloudConfigState>()
    /**
     * Extra ids to ask the gateway about even before the store holds them; the set drops
     * duplicates.
     */
    private val keys = CopyOnWriteArraySet<String>()

    val stateListener = object : ConfigStateListener {
        override fun trace(configId: String) = states.getOrPut(configId) { CloudConfigState(configId) }
    }

    private fun publish(configId: String) {
        // Does nothing when the store lacks the id; otherwise it copies the stored triple into the
        // state, which then notifies its observers.
        store.config(configId)?.let { (type, version, content) -> stateListener.trace(configId).update(type, version, content) }
    }

    fun addKeys(keyList: List<String>) {
        keys.addAll(keyList)
    }

    fun initConfigs(context: Context, sources: List<Source>, keyList: List<String>,
                    callback: (List<String>, () -> Unit) -> Unit) {
        addKeys(keyList)
        sources.forEach {
            // A missing config counts as version -1, so a source of version 0 is saved on first
            // run and skipped afterwards; content() is read only when a source is saved.
            if ((store.config(it.configId)?.second ?: -1) < it.version) {
                store.save(it.configId, it.configType, it.version, it.content())
            }
        }
        val configIds = store.configIds()
        // The ids are read once, before the callback runs; nothing is published until the caller
        // invokes the action.
        callback(configIds) { configIds.forEach { publish(it) } }
    }

    fun onInitFinished() {
        ctrl.getLogger().i("DataSource", "init finished with ${store.configIds()}")
    }

    /** Asks the gateway about the keys (all configs known when empty) and stores what is newer. */
    fun checkUpdate(context: Context, keyList: List<String>): Boolean = try {
        val versions = JSONObject()
        // With no keys given, it asks about every stored id plus the registered keys, and
        // duplicates collapse because put overwrites. Unknown ids are sent as version 0, for
        // example {"a":3,"b":0}.
        keyList.ifEmpty { store.configIds() + keys }.forEach { versions.put(it, store.config(it)?.second ?: 0) }
        val request = JSONObject().put("productId", productId).put("productVersion", store.version())
            .put("configs", versions)
        // A missing AreaHost or IHttpClient throws here, and the catch below handles it as a
        // failed check.
        val url = ctrl.getService(AreaHost::class.java)!!.gatewayUrl() + "/v1/checkUpdate"
        val answer = JSONObject(ctrl.getService(IHttpClient::class.java)!!.post(url, request.toString()))
        // The opt reads return 0 for a missing field, so an answer without interval or
        // productVersion stores 0 for it.
        ctrl.getIntervalStore().saveInterval(answer.optLong("interval"))
        store.setVersion(answer.optInt("productVersion"))
        val configs = answer.getJSONArray("configs")
        for (i in 0 until configs.length()) {
            val config = configs.getJSONObject(i)
            val configId = config.getString("id")
            // Every listed config is saved as sent, with no version comparison; configs saved
            // before a failing entry stay saved.
            store.save(configId, config.getInt("type"), config.getInt("version"), config.getString("content"))
            publish(configId)
            ctrl.onConfigChecked(config.getInt("type"), configId, config.getInt("version"))
        }
        true
    } catch (e: Exception) {
        ctrl.handleException("checkUpdate failed", e)
        ctrl.getService(IRetryPolicy::class.java)?.onCheckFailed()
        false
    }

    fun updateConfig(context: Context, configId: String, networkAvailable: Boolean) {
        if (networkAvailable) {
            // The Boolean result is ignored; when offline, nothing happens.
            checkUpdate(context, listOf(configId))
        }
    }

    companion object {
        fun create(ctrl: CloudConfigCtrl, productId: String, sampleRate: Int, store: LocalDataSource,
                   deviceInfo: DeviceInfo) = DataSourceManager(ctrl, productId, store)
    }
}
