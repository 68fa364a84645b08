/*
 * Persists the gateway's interval in shared preferences and derives from it whether checks may be
 * delayed, and by how much. Until setup runs, nothing is stored and the interval reads as 0.
 */
package com.heytap.nearx.cloudconfig.datasource

import android.content.Context
import android.content.SharedPreferences
import com.heytap.nearx.cloudconfig.CloudConfigCtrl
import kotlin.random.Random

/** The discrete-delay interval that the gateway's answer carries: checks are spread over it. */
class IntervalStore(private val ctrl: CloudConfigCtrl) {
    private var prefs: SharedPreferences? = null
    private var intervalKey = ""
    private var forceCheck = false

    fun setup(forceCheck: Boolean, intervalParamKey: String, lastCheckTimeKey: String) {
        this.forceCheck = forceCheck
        intervalKey = intervalParamKey
        prefs = ctrl.getContext().getSharedPreferences("nearx_cloudconfig", Context.MODE_PRIVATE)
    }

    fun saveInterval(interval: Long) {
        prefs?.edit()?.putLong(intervalKey, interval)?.apply()
    }

    private fun interval() = prefs?.getLong(intervalKey, 0L) ?: 0L

    /**
     * forceCheck turns discrete checking off even when an interval is stored.
     */
    fun isDiscreteEnabled() = !forceCheck && interval() > 0

    fun isDelayAllowed() = interval() > 0

    /**
     * The delay is uniform in [0, interval), for example 0 to 59999 for 60000. Random.nextLong
     * throws when the interval is 0, so check isDelayAllowed first.
     */
    fun delayTime() = Random.nextLong(interval())
}
