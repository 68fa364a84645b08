/* Stand-in for HeyTap's QUIC connection of its OkHttp fork: a connection with its round-trip time. */
package com.heytap.nearx.tap

import com.heytap.nearx.okhttp3.Connection
import com.heytap.nearx.okhttp3.Protocol
import com.heytap.nearx.okhttp3.Route

class QuicConnection(route: Route, private val rtt: Long) : Connection(route, Protocol.QUIC) {
    fun rtt() = rtt
}
