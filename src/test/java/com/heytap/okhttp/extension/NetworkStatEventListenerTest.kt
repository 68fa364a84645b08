/*
 * Drives the network stat event listener by hand through the callbacks of one fixed call, moving
 * Robolectric's system clock between them so each measured duration equals the time advanced. The
 * listener passes callbacks on to a wrapped listener, sends events to a dispatcher subscriber and,
 * when the call ends or fails, reports its CallStat to a helper. The tests read the reported stat,
 * the stat and QUIC RTT stored on the call, and the target IP and response code stored on the
 * request. They cover a plain HTTP/2 call, a failed connect, a QUIC connection and a retried
 * request.
 */
package com.heytap.okhttp.extension

import com.heytap.common.Event
import com.heytap.common.event.EventContext
import com.heytap.common.event.EventDispatcher
import com.heytap.nearx.okhttp.extension.util.RequestExtFunc
import com.heytap.nearx.okhttp.extension.util.callStat
import com.heytap.nearx.okhttp.extension.util.quicRtt
import com.heytap.nearx.okhttp3.Address
import com.heytap.nearx.okhttp3.Call
import com.heytap.nearx.okhttp3.Connection
import com.heytap.nearx.okhttp3.EventListener
import com.heytap.nearx.okhttp3.Handshake
import com.heytap.nearx.okhttp3.HttpUrl
import com.heytap.nearx.okhttp3.Protocol
import com.heytap.nearx.okhttp3.Request
import com.heytap.nearx.okhttp3.Response
import com.heytap.nearx.okhttp3.Route
import com.heytap.nearx.tap.QuicConnection
import com.heytap.nearx.taphttp.statitics.HttpStatHelper
import com.heytap.nearx.taphttp.statitics.bean.CallStat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowSystemClock
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Proxy
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class NetworkStatEventListenerTest {
    /**
     * Only callStart, dnsEnd and callEnd are overridden on the wrapped listener, so only they can
     * appear here.
     */
    private val seen = mutableListOf<String>()
    private val events = mutableListOf<String>()
    private val reported = mutableListOf<CallStat>()
    private val wrapped = object : EventListener() {
        override fun callStart(call: Call) { seen.add("callStart") }
        override fun dnsEnd(call: Call, domainName: String, inetAddressList: List<java.net.InetAddress>) { seen.add("dnsEnd") }
        override fun callEnd(call: Call) { seen.add("callEnd") }
    }
    /**
     * Stores each dispatched event with its arguments, such as "DNS_START[localhost]".
     */
    private val subscriber = object : EventDispatcher.Subscriber {
        override fun onEvent(event: Event, context: EventContext, vararg args: Any) {
            events.add("$event${args.toList()}")
        }
    }
    /**
     * The stat helper adds each reported CallStat to reported, so an empty list means nothing has
     * been reported yet.
     */
    private val listener = NetworkStatEventListener(wrapped, EventDispatcher(listOf(subscriber)), HttpStatHelper { reported.add(it) })
    private val request = Request(HttpUrl("https://localhost/api/v1"), 1)
    /**
     * Every callback uses this call, so stats are stored on the call and values like target IP on
     * its request.
     */
    private val call = object : Call { override fun request() = request }
    private val address = InetSocketAddress("127.0.0.1", 443)

    /**
     * Advances the clock first, so an event fired after N ms is recorded N ms after the previous
     * one.
     */
    private fun after(millis: Long, event: () -> Unit) {
        ShadowSystemClock.advanceBy(Duration.ofMillis(millis))
        event()
    }

    private fun connection(protocol: Protocol) = Connection(Route(Address(1), address, 0), protocol)

    /**
     * A DNS phase lasting dnsMillis, then the start of a connect.
     */
    private fun connect(dnsMillis: Long) {
        after(0) { listener.dnsStart(call, "localhost") }
        after(dnsMillis) { listener.dnsEnd(call, "localhost", listOf(address.address)) }
        after(0) { listener.connectStart(call, address, Proxy.NO_PROXY) }
    }

    /**
     * Request headers take 4 ms and response headers end 6 ms later, giving a request time of 4
     * and a response header time of 10 counted from the request start.
     */
    private fun respond(code: Int) {
        after(0) { listener.requestHeadersStart(call) }
        after(4) { listener.responseHeadersStart(call) }
        after(6) { listener.responseHeadersEnd(call, Response(code)) }
    }

    @Test
    fun plainCallFillsItsStat() {
        listener.callStart(call)
        // Trace: DNS 10, connect 20, TLS 15, request 4, headers 10, body 8, matching the lists and
        // body time checked below.
        connect(10)
        after(20) { listener.connectEnd(call, address, Proxy.NO_PROXY, Protocol.HTTP_2) }
        after(0) { listener.secureConnectStart(call) }
        after(15) { listener.secureConnectEnd(call, Handshake(), null) }
        listener.connectionAcquired(call, connection(Protocol.HTTP_2))
        respond(200)
        after(0) { listener.responseBodyStart(call) }
        after(8) { listener.responseBodyEnd(call, 100L) }
        listener.callEnd(call)

        val stat = reported.single()
        assertEquals("localhost /api/v1", "${stat.commonStat.host} ${stat.commonStat.path}")
        assertEquals("[10] [20] [15] [4] [10]", with(stat.httpStat) { "$dnsTimes $connectTimes $tlsTimes $requestTimes $responseHeaderTimes" })
        assertEquals("HTTP_2 127.0.0.1 8", with(stat.commonStat) { "$protocol $targetIp ${stat.httpStat.bodyTime}" })
        assertTrue(stat.commonStat.isSuccess)
        assertEquals(listOf("callStart", "dnsEnd", "callEnd"), seen)
        assertTrue(events.contains("DNS_START[localhost]"))
        // The fifth event ends the connection and carries its address, proxy, protocol and request
        // URL.
        assertEquals("CONNECTION_END[/127.0.0.1:443, DIRECT, HTTP_2, https://localhost/api/v1]", events[4])
        assertEquals("127.0.0.1 200", "${RequestExtFunc.getTargetIP(request)} ${RequestExtFunc.getLastResponseCode(request)}")
    }

    @Test
    fun failuresAreRecordedAndReported() {
        listener.callStart(call)
        connect(10)
        // A second DNS phase of 7 ms comes after the connect started; the failed connect records
        // only this latest one in extraTimes, with connect and TLS at 0.
        after(0) { listener.dnsStart(call, "localhost") }
        after(7) { listener.dnsEnd(call, "localhost", listOf(address.address)) }
        listener.connectFailed(call, address, Proxy.NO_PROXY, Protocol.HTTP_1_1, IOException("refused"))
        val stat = call.callStat()!!
        assertEquals("HTTP_1_1 [dns:7,connect:0,tls:0]", "${stat.commonStat.protocol} ${stat.httpStat.extraTimes}")
        assertTrue(stat.commonStat.errorMessage.contains("connect 127.0.0.1 (TYPE_LOCAL) failed: refused"))
        // connectFailed only records the error on the stat; reporting waits for callFailed.
        assertTrue(reported.isEmpty())
        listener.callFailed(call, IOException("gone"))
        assertFalse(reported.single().commonStat.isSuccess)
        assertTrue(stat.commonStat.errorMessage.contains("IOException: gone"))
    }

    @Test
    fun quicConnectionKeepsItsRtt() {
        listener.callStart(call)
        // A QUIC connection with an RTT of 35 fills the QUIC stat: header time 10 from respond and
        // body time 5.
        listener.connectionAcquired(call, QuicConnection(Route(Address(1), address, 1), 35))
        respond(200)
        after(0) { listener.responseBodyStart(call) }
        after(5) { listener.responseBodyEnd(call, 10L) }
        listener.callEnd(call)
        val stat = reported.single()
        assertEquals(35L, call.quicRtt())
        assertEquals("QUIC 35 10 5", with(stat.quicStat) { "${stat.commonStat.protocol} $quicRtt $quicHeaderTime $quicBodyTime" })
    }

    @Test
    fun retryRecordsAndResetsTheFirstAttempt() {
        listener.callStart(call)
        // Two connect phases before acquisition leave only the latest DNS time of 3 in extraTimes.
        connect(10)
        connect(3)
        listener.connectionAcquired(call, connection(Protocol.HTTP_1_1))
        val stat = call.callStat()!!
        assertEquals("[dns:3,connect:0,tls:0]", stat.httpStat.extraTimes.toString())
        // A 302 response does not end the call, so nothing is reported.
        respond(302)
        assertTrue(reported.isEmpty())
        listener.connectionAcquired(call, connection(Protocol.HTTP_2))
        // Acquiring a new connection and opening a new stream closes the first attempt: its DNS
        // and header times go into the lists and the protocol is cleared.
        listener.newSteam(call)
        assertEquals("[3] [10]", "${stat.httpStat.dnsTimes} ${stat.httpStat.responseHeaderTimes}")
        assertEquals("", stat.commonStat.protocol)
        respond(200)
        // The second attempt had no DNS phase, so it adds 0 to the DNS list and another 10 ms
        // header time.
        assertEquals("[3, 0] [10, 10]", "${stat.httpStat.dnsTimes} ${stat.httpStat.responseHeaderTimes}")
        // The call reports a single stat: the same object that collected both attempts.
        assertEquals(stat, reported.single())
    }
}
