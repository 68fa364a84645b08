/*
 * Each method writes one outcome into the CallStat the caller passes in. Only callEnd hands the
 * stat on, so the sink receives it once per callEnd call, holding whatever was filled before.
 */
package com.heytap.nearx.taphttp.statitics

import com.heytap.common.bean.DnsType
import com.heytap.nearx.taphttp.statitics.bean.CallStat
import java.io.IOException

/** Makes each call's CallStat, fills it, and hands the finished stat to its report sink. */
class HttpStatHelper(private val sink: (CallStat) -> Unit) {

    fun callStart(host: String, path: String, networkType: Int) = CallStat(host, path, networkType)

    fun connAcquire(stat: CallStat, ip: String, dnsType: DnsType, network: Int) {
        // Records the enum's name, for example TYPE_HTTP_ALLNET.
        stat.commonStat.dnsType = dnsType.name
        stat.commonStat.network = network
    }

    fun connFailed(stat: CallStat, ip: String, dnsType: DnsType, ioe: IOException) {
        // Failures accumulate with semicolons, for example "connect <ip> (TYPE_HTTP) failed:
        // timeout;".
        stat.commonStat.errorMessage.append("connect $ip ($dnsType) failed: ${ioe.message};")
    }

    fun callResponseHeadersEnd(stat: CallStat, code: Int) {
        stat.commonStat.responseCode = code
    }

    fun callQuicEnd(stat: CallStat, success: Boolean) {
        // callQuicEnd and callQuicBody write the same flag, so whichever runs later decides
        // quicSuccess.
        stat.quicStat.quicSuccess = success
    }

    fun callException(stat: CallStat, ioe: IOException) {
        stat.commonStat.errorMessage.append("${ioe.javaClass.simpleName}: ${ioe.message};")
    }

    fun callEnd(stat: CallStat, success: Boolean) {
        stat.commonStat.isSuccess = success
        sink(stat)
    }

    fun callHttpBody(stat: CallStat, success: Boolean) {
        stat.httpStat.bodySuccess = success
    }

    fun callQuicBody(stat: CallStat, success: Boolean) {
        stat.quicStat.quicSuccess = success
    }
}
