/*
 * Stand-in for the NearX cloud config gateway: a small HTTP server on 127.0.0.1 holding the configs
 * that a test or the example puts in it (each put raises that config's version and the product's).
 * It answers an update check (POST /v1/checkUpdate: product id, the versions held) with the configs
 * newer than those versions, their content, and the discrete-delay interval it is given.
 */
package com.heytap.gateway

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList

class ConfigGateway {
    private val configs = LinkedHashMap<String, JSONObject>()
    private var productVersion = 0
    @Volatile var interval = 0L
    @Volatile var failing = false
    val checks = CopyOnWriteArrayList<JSONObject>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/v1/checkUpdate") { answer(it) }
        start()
    }
    val url get() = "http://127.0.0.1:${server.address.port}"

    @Synchronized
    fun put(configId: String, type: Int, content: String) {
        productVersion++
        val version = (configs[configId]?.getInt("version") ?: 0) + 1
        configs[configId] = JSONObject().put("id", configId).put("type", type).put("version", version).put("content", content)
    }

    @Synchronized
    fun productVersion() = productVersion

    fun stop() = server.stop(0)

    private fun answer(exchange: HttpExchange) {
        val request = JSONObject(exchange.requestBody.readBytes().toString(Charsets.UTF_8))
        checks.add(request)
        val held = request.getJSONObject("configs")
        val answer = synchronized(this) {
            val newer = configs.values.filter { it.getInt("version") > held.optInt(it.getString("id")) }
            JSONObject().put("productVersion", productVersion).put("interval", interval).put("configs", JSONArray(newer))
        }.toString().toByteArray()
        exchange.sendResponseHeaders(if (failing) 500 else 200, answer.size.toLong())
        exchange.responseBody.use { it.write(answer) }
    }
}
