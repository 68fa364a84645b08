/*
 * Wraps an optional OkHttp EventListener and fans each callback out to the base class, that
 * listener, an optional EventDispatcher, an optional CallStatCollector and the call's timing
 * marks. It also turns timing start/end pairs into phase durations (DNS, connect, TLS, request,
 * response headers) and writes them into a CallStat that callStart attaches to the call. The stat
 * is then reported through HttpStatHelper when a connection is acquired or fails, when response
 * headers end, and when the call ends or fails. The durations live in instance fields, not in the
 * call, so every call routed through one listener instance reads and overwrites the same values.
 * callStart must attach the stat first, because every later stat step is skipped when getCallStat
 * returns null.
 */
package com.heytap.okhttp.extension

import android.os.SystemClock

import com.heytap.common.Event
import com.heytap.common.bean.DnsType
import com.heytap.common.event.EventContext
import com.heytap.common.event.EventDispatcher
import com.heytap.common.util.ifIntNull
import com.heytap.common.util.ifStringNull
import com.heytap.nearx.okhttp.extension.util.RequestExtFunc
import com.heytap.nearx.okhttp.extension.util.callStat
import com.heytap.nearx.okhttp.extension.util.dnsTypeValue
import com.heytap.nearx.okhttp.extension.util.quicRtt
import com.heytap.nearx.okhttp.extension.util.setCallStat
import com.heytap.nearx.okhttp.extension.util.setNetworkType
import com.heytap.nearx.okhttp.extension.util.setQuicRtt
import com.heytap.nearx.okhttp.extension.util.targetIp
import com.heytap.nearx.okhttp.extension.util.timing
import com.heytap.nearx.okhttp3.Call
import com.heytap.nearx.okhttp3.Connection
import com.heytap.nearx.okhttp3.EventListener
import com.heytap.nearx.okhttp3.Handshake
import com.heytap.nearx.okhttp3.Protocol
import com.heytap.nearx.okhttp3.Request
import com.heytap.nearx.okhttp3.Response
import com.heytap.nearx.tap.CallStatCollector
import com.heytap.nearx.tap.QuicConnection
import com.heytap.nearx.taphttp.statitics.HttpStatHelper
import com.heytap.nearx.taphttp.statitics.bean.CallStat
import com.heytap.nearx.taphttp.statitics.bean.ExtraTime

import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy

/**
 *
 * Wraps to okhttp listener to support more feature.
 *
  */
class NetworkStatEventListener(
        private val eventListener: EventListener?,
        private val eventDispatcher: EventDispatcher?,
        private val statHelper: HttpStatHelper?) : EventListener() {

    /**
     * Phase durations for the current attempt, in the units of the timing marks; zero means the
     * phase has not been measured since the last reset.
     */
    private var dnsTime = 0L
    private var connectTime = 0L
    private var tlsTime = 0L
    private var requestTime = 0L
    private var responseHeaderTime = 0L
    /**
     * Holds repeat measurements: when a phase ends again while its field is already above zero,
     * the new value also lands here. It is serialized into httpStat.extraTimes and cleared on
     * connectionAcquired and connectFailed.
     */
    private var extraTime = ExtraTime()
    /**
     * Built only when a statHelper exists, so every statCollector call is skipped without one.
     */
    private val statCollector = if(statHelper != null) CallStatCollector(statHelper) else null

    /**
     * Wraps the call in a CallEventContext, which is what the dispatcher receives for every event.
     */
    private fun Call.createEventContext(): EventContext = CallEventContext(this)

    private fun Call.attachStat(stat: CallStat) = this.setCallStat(stat)

    /**
     * Appends one entry to each of the five duration lists, so entry i in every list comes from
     * the same attempt. It is called from callFailed, newSteam and responseHeadersEnd.
     */
    private fun CallStat.record() {
        this.httpStat.dnsTimes.add(dnsTime)
        this.httpStat.connectTimes.add(connectTime)
        this.httpStat.tlsTimes.add(tlsTime)
        this.httpStat.requestTimes.add(requestTime)
        this.httpStat.responseHeaderTimes.add(responseHeaderTime)
    }

    /**
     * The match ignores case, so "quic" and "Quic" both count; an empty protocol never does.
     */
    private fun String.isQuic() = this.equals("QUIC", true)

    private fun Call.getCallStat() = this.callStat()

    /**
     * Starts a fresh attempt by zeroing the listener's durations and the stat's QUIC fields. The
     * protocol is blanked so isQuic stays false until connectionAcquired or connectFailed sets it
     * again. quicStartTime restarts from uptimeMillis, a boot-relative clock that wall-clock
     * changes do not move.
     */
    private fun CallStat.reset() {
        dnsTime = 0L
        connectTime = 0L
        tlsTime = 0L
        requestTime = 0L
        responseHeaderTime = 0L
        extraTime.reset()

        /**
         * reset quic stat
         */
        this.commonStat.protocol = ""
        this.quicStat.quicStartTime = SystemClock.uptimeMillis()
        this.quicStat.quicDnsTime = 0L
        this.quicStat.quicConnectTime = 0L
        this.quicStat.quicHeaderTime = 0L
        this.quicStat.quicErrorMessage.clear()
    }

    /**
     * Takes an extra Int that the base callback lacks, so this is an overload, not an override. It
     * calls the two-argument super and wrapped-listener versions and passes the extra value only
     * to the collector.
     */
    fun secureConnectEnd(call: Call, handshake: Handshake?, extra: Int?) {
        super.secureConnectEnd(call, handshake)
        eventListener?.secureConnectEnd(call, handshake)
        eventDispatcher?.dispatch(Event.SECURE_CONNECT_END, call.createEventContext(),
                handshake ?: Any(), call.request().url.toString())
        statCollector?.secureConnectEnd(call, handshake, extra)
        call.timing()?.onSecureConnectEnd()

        // QUIC
        call.getCallStat()?.also {
            call.timing()?.also { timing ->
                val tlsTimeTmp = timing.secureConnectEndTime() - timing.secureConnectStartTime()
                // Example: the handshake starts at 100 and ends at 130, giving 30. If an earlier
                // handshake already set tlsTime, extraTime.tls becomes 30 as well; either way
                // tlsTime is now 30.
                if (tlsTime > 0) {
                    extraTime.tls  = tlsTimeTmp
                }
                tlsTime = tlsTimeTmp
            }
        }

    }

    /**
     * Computes body time from the response body start/end marks and reports it as a successful
     * QUIC or HTTP body, based on the protocol recorded for the stat. No durations are recorded
     * here; responseHeadersEnd or callFailed does that.
     */
    override fun callEnd(call: Call) {
        super.callEnd(call)
        eventListener?.callEnd(call)
        eventDispatcher?.dispatch(Event.CALL_END, call.createEventContext())
        statCollector?.callEnd(call)
        call.timing()?.onCallEnd()
        // QUIC
        call.getCallStat()?.also { stat ->
            val isQuic = stat.commonStat.protocol.isQuic()
            call.timing()?.also { timing ->
                if (isQuic) {
                    // Example: body start 500, body end 620 gives quicBodyTime 120.
                    stat.quicStat.quicBodyTime = timing.responseBodyEndTime() - timing.responseBodyStartTime()
                    this.statHelper?.callQuicBody(stat, true)
                } else {
                    stat.httpStat.bodyTime = timing.responseBodyEndTime() - timing.responseBodyStartTime()
                    this.statHelper?.callHttpBody(stat, true)
                }
            }
        }
    }

    /**
     * Reports the exception, records the current attempt with responseHeaderTime forced to zero
     * because headers never completed, then reports the call end and the body as unsuccessful.
     */
    override fun callFailed(call: Call, ioe: IOException) {
        super.callFailed(call, ioe)
        eventListener?.callFailed(call, ioe)
        eventDispatcher?.dispatch(Event.CALL_FAILED, call.createEventContext(), ioe)
        statCollector?.callFailed(call, ioe)
        call.timing()?.onCallEnd()

        // QUIC
        call.getCallStat()?.also { stat ->
            this.statHelper?.callException(stat, ioe)

            call.timing()?.also { timing ->
                requestTime = timing.responseHeadersStartTime() - timing.requestStartTime()
                responseHeaderTime = 0L
                stat.record()
            }

            this.statHelper?.callEnd(stat, false)

            // The protocol comes from the last connectionAcquired or connectFailed; an empty value
            // counts as HTTP here.
            if (stat.commonStat.protocol.isQuic()) {
                this.statHelper?.callQuicBody(stat, false)
            } else {
                this.statHelper?.callHttpBody(stat, false)
            }
        }
    }

    /**
     * Opens a stat for this host, encoded path and network type. When the helper returns one, it
     * is attached to the call, which is how every later callback finds it.
     */
    override fun callStart(call: Call) {
        super.callStart(call)
        eventListener?.callStart(call)
        eventDispatcher?.dispatch(Event.CALL_START, call.createEventContext())
        statCollector?.callStart(call)
        call.timing()?.onCallStart()

        // QUIC
        call.request().url.also { url ->
            this.statHelper
                    ?.callStart(url.host(), url.encodedPath(), call.request().networkType())
                    ?.also {
                        call.attachStat(it)
                    }
        }
    }

    /**
     * Records the connect duration both in connectTime and in quicConnectTime, whatever the
     * protocol. A second connect in the same attempt also goes into extraTime.connect.
     */
    override fun connectEnd(call: Call, inetSocketAddress: InetSocketAddress, proxy: Proxy, protocol: Protocol?) {
        super.connectEnd(call, inetSocketAddress, proxy, protocol)
        eventListener?.connectEnd(call, inetSocketAddress, proxy, protocol)
        eventDispatcher?.dispatch(Event.CONNECTION_END, call.createEventContext(),
                inetSocketAddress, proxy, protocol ?: Any(), call.request().url.toString())
        statCollector?.connectEnd(call, inetSocketAddress, proxy, protocol)
        call.timing()?.onConnectEnd()

        // QUIC
        call.getCallStat()?.also { stat ->
            call.timing()?.also { timing ->
                val connectTimeTmp = timing.connectEndTime() - timing.connectStartTime()

                // Example: an earlier connect set connectTime to 40 and a new one takes 55, so
                // extraTime.connect is 55 and connectTime becomes 55.
                if (connectTime > 0) {
                    extraTime.connect  = connectTimeTmp
                }
                connectTime = connectTimeTmp
                stat.quicStat.quicConnectTime = connectTimeTmp
            }
        }
    }

    /**
     * Fills the stat from the failed connection: the call's target IP (empty if unknown), the QUIC
     * RTT if the previous protocol was QUIC, and the failed protocol name. The extra times are
     * flushed before connFailed is reported.
     */
    override fun connectFailed(call: Call, inetSocketAddress: InetSocketAddress, proxy: Proxy,
                               protocol: Protocol?, ioe: IOException) {
        super.connectFailed(call, inetSocketAddress, proxy, protocol, ioe)
        eventListener?.connectFailed(call, inetSocketAddress, proxy, protocol, ioe)
        eventDispatcher?.dispatch(Event.CONNECTION_FAILED, call.createEventContext(), inetSocketAddress, proxy, ioe)
        statCollector?.connectFailed(call, inetSocketAddress, proxy, protocol, ioe)
        call.timing()?.onConnectFailed()

        // QUIC
        call.getCallStat()?.also { stat ->
            stat.commonStat.targetIp = call.targetIp() ?: ""
            if (stat.commonStat.protocol.isQuic()) {
                // This runs before the protocol is overwritten below, so it checks the protocol of
                // the earlier attempt.
                stat.quicStat.quicRtt  = call.quicRtt()?.toLong() ?: 0L
            }

            // HTTP
            stat.commonStat.protocol = protocol?.name ?: "HTTP"
            // Flushed and reset here so repeats from this failed route are not counted again on
            // the next connection.
            stat.httpStat.extraTimes.add(extraTime.toString())
            extraTime.reset()

            this.statHelper?.connFailed(stat,
                    inetSocketAddress.address?.hostAddress.ifStringNull(),
                    DnsType.dnsType(call.dnsTypeValue().ifIntNull()),
                    ioe)
        }
    }

    /**
     * Forwarded without a dispatcher event or timing mark.
     */
    override fun connectSocketEnd(call: Call, inetSocketAddress: InetSocketAddress, proxy: Proxy) {
        super.connectSocketEnd(call, inetSocketAddress, proxy)
        eventListener?.connectSocketEnd(call, inetSocketAddress, proxy)
        statCollector?.connectSocketEnd(call, inetSocketAddress, proxy)
    }

    /**
     * Clears the call's QUIC RTT before each connect, so a failure reads zero unless a QUIC
     * connection later stores a real value.
     */
    override fun connectStart(call: Call, inetSocketAddress: InetSocketAddress, proxy: Proxy) {
        super.connectStart(call, inetSocketAddress, proxy)
        eventListener?.connectStart(call, inetSocketAddress, proxy)
        eventDispatcher?.dispatch(Event.CONNECTION_START, call.createEventContext(), inetSocketAddress, proxy)
        statCollector?.connectStart(call, inetSocketAddress, proxy)
        call.timing()?.onConnectStart()
        call.setQuicRtt(0L)
    }

    /**
     * Stores the route's network type on the call, then fills the stat with target IP, protocol
     * and DNS type and reports the acquisition. For QUIC connections it also stores the RTT on
     * both the call and the stat.
     */
    override fun connectionAcquired(call: Call, connection: Connection) {
        super.connectionAcquired(call, connection)
        eventListener?.connectionAcquired(call, connection)
        call.setNetworkType(connection.route().address().network)

        eventDispatcher?.dispatch(Event.CONNECTION_ACQUIRED, call.createEventContext(),
                connection.route().socketAddress() ?: "")
        statCollector?.connectionAcquired(call, connection)

        // Computed outside the stat block so the request's target IP is set even when no stat is
        // attached; ifStringNull supplies a default when the route has no resolved address.
        val targetIp = connection.route().socketAddress()
                .address?.hostAddress
                .ifStringNull()

        // QUIC
        call.getCallStat()?.also { stat ->
            stat.commonStat.targetIp = targetIp
            // This protocol name decides the QUIC or HTTP branches in callEnd, callFailed,
            // connectFailed and responseHeadersEnd.
            stat.commonStat.protocol = connection.protocol()?.name.ifStringNull()
            stat.httpStat.extraTimes.add(extraTime.toString())
            extraTime.reset()

            this.statHelper?.connAcquire(stat,
                    targetIp,
                    DnsType.dnsType(connection.route().dnsType.ifIntNull()),
                    connection.route().address().network)

            // 连接建立成功获取 ip 和 QUIC rtt
            if (connection is QuicConnection) {
                // The same RTT goes to the call, which connectFailed reads, and to the stat.
                val rtt = connection.rtt()
                call.setQuicRtt(rtt)
                stat.quicStat.quicRtt = rtt
            }
            connection.route().socketAddress().address?.also { address ->
                // Quic
                address.hostName?.also {
                    // Overwrites the domain that dnsStart stored. InetAddress.getHostName may
                    // perform a reverse lookup when the address was created without a name.
                    stat.quicStat.quicDomain = it
                }
            }
        }
        RequestExtFunc.setTargetIP(call.request(), targetIp)
    }


    /**
     * Forwarded and dispatched only; no timing or stat work.
     */
    override fun connectionReleased(call: Call, connection: Connection) {
        super.connectionReleased(call, connection)
        eventListener?.connectionReleased(call, connection)
        eventDispatcher?.dispatch(Event.CONNECTION_RELEASED, call.createEventContext(), connection)
        statCollector?.connectionReleased(call, connection)
    }

    /**
     * Same pattern as connectEnd: the DNS duration goes to dnsTime and quicDnsTime, and a repeat
     * lookup in the same attempt also goes to extraTime.dns.
     */
    override fun dnsEnd(call: Call, domainName: String, inetAddressList: List<InetAddress>) {
        super.dnsEnd(call, domainName, inetAddressList)
        eventListener?.dnsEnd(call, domainName, inetAddressList)
        eventDispatcher?.dispatch(Event.DNS_END, call.createEventContext(), domainName, inetAddressList)
        statCollector?.dnsEnd(call, domainName, inetAddressList)
        call.timing()?.onDnsEnd()

        // QUIC
        call.getCallStat()?.also { stat ->
            call.timing()?.also { timing ->
                val dnsTimeTmp = timing.dnsEndTime() - timing.dnsStartTime()

                // Example: an earlier lookup set dnsTime to 12 and this one takes 8, so
                // extraTime.dns is 8 and dnsTime becomes 8.
                if (dnsTime > 0) {
                    extraTime.dns  = dnsTimeTmp
                }
                dnsTime = dnsTimeTmp
                stat.quicStat.quicDnsTime = dnsTimeTmp
            }
        }
    }

    /**
     * The queried name becomes the QUIC domain until connectionAcquired replaces it with the
     * address's host name.
     */
    override fun dnsStart(call: Call, domainName: String) {
        super.dnsStart(call, domainName)
        eventListener?.dnsStart(call, domainName)
        eventDispatcher?.dispatch(Event.DNS_START, call.createEventContext(), domainName)
        statCollector?.dnsStart(call, domainName)
        call.timing()?.onDnsStart()

        // QUIC
        call.getCallStat()?.also { stat ->
            stat.quicStat.quicDomain = domainName
        }
    }

    /**
     * Forwarded without a dispatcher event or timing mark.
     */
    override fun newSteam(call: Call) {
        super.newSteam(call)
        eventListener?.newSteam(call)
        statCollector?.newSteam(call)
        // 增加内部重试的请求统计
        call.getCallStat()?.apply {
            // Example: with two entries in protocols, the previous attempt's durations are
            // appended as one entry and all fields return to zero. The next DNS time then lands in
            // dnsTime instead of extraTime.dns.
            if (this.commonStat.protocols.size > 1) {
                record()
                reset()
            }
        }
    }

    /**
     * Only sets the request body end mark; no stat is derived from it here.
     */
    override fun requestBodyEnd(call: Call, byteCount: Long) {
        super.requestBodyEnd(call, byteCount)
        eventListener?.requestBodyEnd(call, byteCount)
        eventDispatcher?.dispatch(Event.REQUEST_BODY_END, call.createEventContext(), byteCount)
        statCollector?.requestBodyEnd(call, byteCount)
        call.timing()?.onRequestBodyEnd()
    }

    /**
     * Sets the start mark paired with requestBodyEnd.
     */
    override fun requestBodyStart(call: Call) {
        super.requestBodyStart(call)
        eventListener?.requestBodyStart(call)
        eventDispatcher?.dispatch(Event.REQUEST_BODY_START, call.createEventContext())
        statCollector?.requestBodyStart(call)
        call.timing()?.onRequestBodyStart()
    }

    /**
     * Forwarded to the listener and collector only; no dispatch and no timing mark.
     */
    override fun requestEnd(call: Call, exception: Boolean) {
        super.requestEnd(call, exception)
        eventListener?.requestEnd(call, exception)
        statCollector?.requestEnd(call, exception)
    }

    /**
     * Sets the request headers end mark and dispatches the request that was written.
     */
    override fun requestHeadersEnd(call: Call, request: Request) {
        super.requestHeadersEnd(call, request)
        eventListener?.requestHeadersEnd(call, request)
        eventDispatcher?.dispatch(Event.REQUEST_HEADER_END, call.createEventContext(), request)
        statCollector?.requestHeadersEnd(call, request)
        call.timing()?.onRequestHeadersEnd()
    }

    /**
     * Sets the request headers start mark; durations here are measured from requestStartTime
     * instead.
     */
    override fun requestHeadersStart(call: Call) {
        super.requestHeadersStart(call)
        eventListener?.requestHeadersStart(call)
        eventDispatcher?.dispatch(Event.REQUEST_HEADER_START, call.createEventContext())
        statCollector?.requestHeadersStart(call)
        call.timing()?.onRequestHeadersStart()

    }

    /**
     * Sets the body end mark that callEnd subtracts from.
     */
    override fun responseBodyEnd(call: Call, byteCount: Long) {
        super.responseBodyEnd(call, byteCount)
        eventListener?.responseBodyEnd(call, byteCount)
        eventDispatcher?.dispatch(Event.RESPONSE_BODY_END, call.createEventContext(), byteCount)
        statCollector?.responseBodyEnd(call, byteCount)
        call.timing()?.onResponseBodyEnd()
    }

    /**
     * Sets the body start mark that callEnd uses.
     */
    override fun responseBodyStart(call: Call) {
        super.responseBodyStart(call)
        eventListener?.responseBodyStart(call)
        eventDispatcher?.dispatch(Event.RESPONSE_BODY_START, call.createEventContext())
        statCollector?.responseBodyStart(call)
        call.timing()?.onResponseBodyStart()
    }

    /**
     * Forwarded to the listener and collector only, like requestEnd.
     */
    override fun responseEnd(call: Call, exception: Boolean, response: Response?) {
        super.responseEnd(call, exception, response)
        eventListener?.responseEnd(call, exception, response)
        statCollector?.responseEnd(call, exception, response)
    }

    /**
     * Saves the response code on the request, reports it, and measures requestStart to headersEnd
     * as responseHeaderTime. For QUIC, the same span is stored as quicHeaderTime and reported as a
     * successful QUIC end.
     */
    override fun responseHeadersEnd(call: Call, response: Response) {
        super.responseHeadersEnd(call, response)
        eventListener?.responseHeadersEnd(call, response)
        eventDispatcher?.dispatch(Event.RESPONSE_HEADER_END, call.createEventContext(), response)
        statCollector?.responseHeadersEnd(call, response)
        call.timing()?.onResponseHeadersEnd()
        RequestExtFunc.setLastResponseCode(call.request(), response.code.ifIntNull())

        call.getCallStat()?.also { stat ->
            val code = response.code.ifIntNull()
            this.statHelper?.callResponseHeadersEnd(stat, code)
            call.timing()?.also { timing ->
                if (stat.commonStat.protocol.isQuic()) {
                    stat.quicStat.quicHeaderTime = timing.responseHeadersEndTime() - timing.requestStartTime()
                    this.statHelper?.callQuicEnd(stat, true)
                }
                responseHeaderTime = timing.responseHeadersEndTime() - timing.requestStartTime()
            }
            // Redirect codes skip recording and the successful call end; for example, 302 skips
            // them while 200 and 404 run them. bodyException is set to true only after that
            // successful end is reported.
            if (code !in 300..399) {
                stat.record()
                this.statHelper?.callEnd(stat, true)
                stat.bodyException = true
            }
        }
    }

    /**
     * Measures the request phase as requestStart to headersStart; for example, 1000 and 1180 give
     * a requestTime of 180.
     */
    override fun responseHeadersStart(call: Call) {
        super.responseHeadersStart(call)
        eventListener?.responseHeadersStart(call)
        eventDispatcher?.dispatch(Event.RESPONSE_HEADER_START, call.createEventContext())
        statCollector?.responseHeadersStart(call)
        call.timing()?.onResponseHeadersStart()

        call.getCallStat()?.also {
            call.timing()?.also {
                requestTime = it.responseHeadersStartTime() - it.requestStartTime()
            }
        }
    }

    /**
     * Sets the handshake start mark that secureConnectEnd subtracts from its end mark.
     */
    override fun secureConnectStart(call: Call) {
        super.secureConnectStart(call)
        eventListener?.secureConnectStart(call)
        eventDispatcher?.dispatch(Event.SECURE_CONNECT_START, call.createEventContext())
        statCollector?.secureConnectStart(call)
        call.timing()?.onSecureConnectStart()


    }
}
