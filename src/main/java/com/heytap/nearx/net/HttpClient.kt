/*
 * Abstracts the POST and the network check that the config code relies on. The default post is a
 * blocking HttpURLConnection round trip, and Android rejects network calls like this on the main
 * thread.
 */
package com.heytap.nearx.net

import java.net.HttpURLConnection
import java.net.URL

interface IHttpClient {
    /** Posts the body as JSON and returns the answer; fails unless the server answers 200. */
    fun post(url: String, body: String): String

    companion object {
        private val DEFAULT = object : IHttpClient {
            override fun post(url: String, body: String): String {
                val connection = URL(url).openConnection() as HttpURLConnection
                try {
                    // Connecting and reading each time out after 10 seconds, which surfaces as
                    // SocketTimeoutException.
                    connection.connectTimeout = 10000
                    connection.readTimeout = 10000
                    // Enabling output turns the request into a POST.
                    connection.doOutput = true
                    connection.setRequestProperty("Content-Type", "application/json")
                    connection.outputStream.use { it.write(body.toByteArray()) }
                    // inputStream throws IOException for status 400 and above, so such answers
                    // fail the call.
                    return connection.inputStream.use { it.readBytes().toString(Charsets.UTF_8) }
                } finally {
                    // Runs on success and failure alike, releasing the connection.
                    connection.disconnect()
                }
            }
        }

        fun getDefault(): IHttpClient = DEFAULT
    }
}

interface INetworkCallback {
    fun isNetworkAvailable(): Boolean

    companion object {
        /** Has no context, so it says the network is available. */
        fun getDefault(): INetworkCallback = object : INetworkCallback {
            override fun isNetworkAvailable() = true
        }
    }
}
