/*
 * Plain holders for one call's statistics, split into HTTP timings, common facts about the target
 * and outcome, and QUIC details. All fields start at zero, empty or false until HttpStatHelper and
 * the listeners fill them.
 */
package com.heytap.nearx.taphttp.statitics.bean

class HttpStat {
    /**
     * The lists can take several entries, while bodyTime and bodySuccess are single values.
     */
    val dnsTimes = mutableListOf<Long>()
    val connectTimes = mutableListOf<Long>()
    val tlsTimes = mutableListOf<Long>()
    val requestTimes = mutableListOf<Long>()
    val responseHeaderTimes = mutableListOf<Long>()
    val extraTimes = mutableListOf<String>()
    var bodyTime = 0L
    var bodySuccess = false
}

class CommonStat(val host: String, val path: String, val networkType: Int) {
    var protocol = ""
    val protocols = mutableListOf<String>()
    var targetIp = ""
    var dnsType = ""
    var network = 0
    var responseCode = 0
    var isSuccess = false
    /**
     * Messages are appended and never cleared here, so the builder reads as a running log.
     */
    val errorMessage = StringBuilder()
}

class QuicStat {
    var quicStartTime = 0L
    var quicDnsTime = 0L
    var quicConnectTime = 0L
    var quicHeaderTime = 0L
    var quicBodyTime = 0L
    var quicRtt = 0L
    var quicDomain = ""
    var quicSuccess = false
    val quicErrorMessage = StringBuilder()
}

/** A call's statistics: its attempts' phase times, what it connected to, and how it ended. */
class CallStat(host: String, path: String, networkType: Int) {
    val httpStat = HttpStat()
    val commonStat = CommonStat(host, path, networkType)
    val quicStat = QuicStat()
    var bodyException = false
}

/** Times of phases that ran again within one attempt. */
class ExtraTime {
    var dns = 0L
    var connect = 0L
    var tls = 0L

    /**
     * Zeroes all three fields, after which toString gives "dns:0,connect:0,tls:0".
     */
    fun reset() {
        dns = 0L
        connect = 0L
        tls = 0L
    }

    override fun toString() = "dns:$dns,connect:$connect,tls:$tls"
}
