/*
 * Attaches extras to network calls without changing their classes. Weak-keyed side tables map each
 * Call to a CallExt holding phase times, stats and network facts, and map each Request to a target
 * IP and last response code. An entry disappears once its key is garbage collected. Any Call
 * accessor creates the Call's entry on first use.
 */
package com.heytap.nearx.okhttp.extension.util

import android.os.SystemClock
import com.heytap.nearx.okhttp3.Call
import com.heytap.nearx.okhttp3.Request
import com.heytap.nearx.taphttp.statitics.bean.CallStat
import java.util.Collections
import java.util.WeakHashMap

/** The start and end times of a call's phases. */
class CallTiming {
    /**
     * A synchronized map; each phase keeps only its latest mark.
     */
    private val times = Collections.synchronizedMap(HashMap<String, Long>())

    private fun mark(phase: String) {
        // uptimeMillis is monotonic but stops during deep sleep. A later mark of the same phase
        // overwrites the earlier one, so a phase that runs again keeps its last time.
        times[phase] = SystemClock.uptimeMillis()
    }

    /**
     * Unmarked phases read 0. Durations are differences of marks: dnsStart 1000 and dnsEnd 1042
     * give 42 ms.
     */
    private fun time(phase: String) = times[phase] ?: 0L

    fun onCallStart() = mark("callStart")
    fun onCallEnd() = mark("callEnd")
    fun onDnsStart() = mark("dnsStart")
    fun onDnsEnd() = mark("dnsEnd")
    fun onConnectStart() = mark("connectStart")
    fun onConnectEnd() = mark("connectEnd")
    /**
     * A failed connect marks the same end key, so connectEndTime is set however connecting ended.
     */
    fun onConnectFailed() = mark("connectEnd")
    fun onSecureConnectStart() = mark("secureConnectStart")
    fun onSecureConnectEnd() = mark("secureConnectEnd")
    /**
     * Stored under requestStart, the key that requestStartTime reads.
     */
    fun onRequestHeadersStart() = mark("requestStart")
    fun onRequestHeadersEnd() = mark("requestHeadersEnd")
    fun onRequestBodyStart() = mark("requestBodyStart")
    fun onRequestBodyEnd() = mark("requestBodyEnd")
    fun onResponseHeadersStart() = mark("responseHeadersStart")
    fun onResponseHeadersEnd() = mark("responseHeadersEnd")
    fun onResponseBodyStart() = mark("responseBodyStart")
    fun onResponseBodyEnd() = mark("responseBodyEnd")
    fun dnsStartTime() = time("dnsStart")
    fun dnsEndTime() = time("dnsEnd")
    fun connectStartTime() = time("connectStart")
    fun connectEndTime() = time("connectEnd")
    fun secureConnectStartTime() = time("secureConnectStart")
    fun secureConnectEndTime() = time("secureConnectEnd")
    fun requestStartTime() = time("requestStart")
    fun responseHeadersStartTime() = time("responseHeadersStart")
    fun responseHeadersEndTime() = time("responseHeadersEnd")
    fun responseBodyStartTime() = time("responseBodyStart")
    fun responseBodyEndTime() = time("responseBodyEnd")
}

private class CallExt {
    val timing = CallTiming()
    var callStat: CallStat? = null
    var quicRtt: Long? = null
    var networkType: Int? = null
    var dnsType: Int? = null
}

/**
 * Weak keys let collected Calls drop their extras, and the synchronized wrapper serialises access
 * from different threads.
 */
private val callExts = Collections.synchronizedMap(WeakHashMap<Call, CallExt>())

/**
 * Creates the entry on first touch, so even a read such as callStat() adds one.
 */
private fun Call.ext() = callExts.getOrPut(this) { CallExt() }

/**
 * Never null in practice, because ext() always supplies an entry.
 */
fun Call.timing(): CallTiming? = ext().timing

fun Call.callStat(): CallStat? = ext().callStat

fun Call.setCallStat(stat: CallStat) {
    ext().callStat = stat
}

fun Call.quicRtt(): Long? = ext().quicRtt

fun Call.setQuicRtt(rtt: Long) {
    ext().quicRtt = rtt
}

fun Call.setNetworkType(networkType: Int) {
    ext().networkType = networkType
}

/** The DNS type of the call's lookup, as the client's resolver sets it. */
fun Call.dnsTypeValue(): Int? = ext().dnsType

fun Call.setDnsTypeValue(dnsType: Int) {
    ext().dnsType = dnsType
}

/**
 * Looks up by the call's current request(), so it finds only an IP that was set for that Request
 * key.
 */
fun Call.targetIp(): String? = RequestExtFunc.getTargetIP(request())

object RequestExtFunc {
    // Weak keys let collected Requests drop their IP and response code.
    private val targetIps = Collections.synchronizedMap(WeakHashMap<Request, String>())
    private val responseCodes = Collections.synchronizedMap(WeakHashMap<Request, Int>())

    fun setTargetIP(request: Request, ip: String) {
        targetIps[request] = ip
    }

    fun getTargetIP(request: Request): String? = targetIps[request]

    fun setLastResponseCode(request: Request, code: Int) {
        // Each set overwrites the previous one, so this holds the latest code for the request.
        responseCodes[request] = code
    }

    fun getLastResponseCode(request: Request): Int? = responseCodes[request]
}
