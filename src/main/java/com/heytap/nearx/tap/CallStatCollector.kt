/*
 * Listens to a call's events and records the protocol of each acquired connection in the CallStat
 * attached to that call; a call with no attached stat is skipped.
 */
package com.heytap.nearx.tap

import com.heytap.nearx.okhttp.extension.util.callStat
import com.heytap.nearx.okhttp3.Call
import com.heytap.nearx.okhttp3.Connection
import com.heytap.nearx.okhttp3.EventListener
import com.heytap.nearx.okhttp3.Handshake
import com.heytap.nearx.taphttp.statitics.HttpStatHelper

/** Keeps the protocols of the connections a call acquires in its CallStat. */
class CallStatCollector(private val statHelper: HttpStatHelper) : EventListener() {

    override fun connectionAcquired(call: Call, connection: Connection) {
        // One name is appended per acquisition, so a call that connects again lists several names;
        // a null protocol is recorded as "HTTP".
        call.callStat()?.commonStat?.protocols?.add(connection.protocol()?.name ?: "HTTP")
    }

    fun secureConnectEnd(call: Call, handshake: Handshake?, extra: Int?) {
        // Drops extra and defers to the listener's two-argument version.
        secureConnectEnd(call, handshake)
    }
}
