/*
 * Stand-in for the types of HeyTap's OkHttp fork that the network stats listener uses: a call and
 * its request, connection, route, response and the event listener the client calls. No client: the
 * tests and the example call the listener as the fork's client does during a call.
 */
package com.heytap.nearx.okhttp3

import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.URI

/**
 * Request, Route, Connection and Response keep only the values given to their constructors and
 * return them unchanged, HttpUrl parses its string again with java.net.URI on every host or path
 * call, and every EventListener callback has an empty body for a subclass to override.
 */
interface Call {
    fun request(): Request
}

class HttpUrl(private val url: String) {
    fun host(): String = URI(url).host

    fun encodedPath(): String = URI(url).rawPath

    override fun toString() = url
}

class Request(val url: HttpUrl, private val networkType: Int) {
    fun networkType() = networkType
}

class Response(val code: Int?)

enum class Protocol { HTTP_1_1, HTTP_2, QUIC }

class Handshake

class Address(val network: Int)

class Route(private val address: Address, private val socketAddress: InetSocketAddress, val dnsType: Int?) {
    fun address() = address

    fun socketAddress() = socketAddress
}

open class Connection(private val route: Route, private val protocol: Protocol?) {
    fun route() = route

    fun protocol() = protocol
}

open class EventListener {
    open fun callStart(call: Call) {}
    open fun dnsStart(call: Call, domainName: String) {}
    open fun dnsEnd(call: Call, domainName: String, inetAddressList: List<InetAddress>) {}
    open fun connectStart(call: Call, inetSocketAddress: InetSocketAddress, proxy: Proxy) {}
    open fun connectSocketEnd(call: Call, inetSocketAddress: InetSocketAddress, proxy: Proxy) {}
    open fun secureConnectStart(call: Call) {}
    open fun secureConnectEnd(call: Call, handshake: Handshake?) {}
    open fun connectEnd(call: Call, inetSocketAddress: InetSocketAddress, proxy: Proxy, protocol: Protocol?) {}
    open fun connectFailed(call: Call, inetSocketAddress: InetSocketAddress, proxy: Proxy, protocol: Protocol?, ioe: IOException) {}
    open fun connectionAcquired(call: Call, connection: Connection) {}
    open fun connectionReleased(call: Call, connection: Connection) {}
    open fun newSteam(call: Call) {}
    open fun requestHeadersStart(call: Call) {}
    open fun requestHeadersEnd(call: Call, request: Request) {}
    open fun requestBodyStart(call: Call) {}
    open fun requestBodyEnd(call: Call, byteCount: Long) {}
    open fun requestEnd(call: Call, exception: Boolean) {}
    open fun responseHeadersStart(call: Call) {}
    open fun responseHeadersEnd(call: Call, response: Response) {}
    open fun responseBodyStart(call: Call) {}
    open fun responseBodyEnd(call: Call, byteCount: Long) {}
    open fun responseEnd(call: Call, exception: Boolean, response: Response?) {}
    open fun callEnd(call: Call) {}
    open fun callFailed(call: Call, ioe: IOException) {}
}
