/*
 * Lets a controller hand a failed update check to a policy that schedules new checks.
 */
package com.heytap.nearx.cloudconfig.retry

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.heytap.nearx.cloudconfig.CloudConfigCtrl
import com.heytap.nearx.cloudconfig.observable.ObservableRunner

interface IRetryPolicy {
    fun attach(ctrl: CloudConfigCtrl, context: Context, region: String)

    fun onCheckFailed()
}

/** Tries a failed check again after a growing delay, three times at most. */
class DefaultRetryPolicy : IRetryPolicy {
    private var ctrl: CloudConfigCtrl? = null
    private var retries = 0

    override fun attach(ctrl: CloudConfigCtrl, context: Context, region: String) {
        this.ctrl = ctrl
    }

    override fun onCheckFailed() {
        if (retries < 3) {
            // The count never resets here, so the policy schedules at most three retries in its
            // lifetime, after 5, 10 and 15 seconds. Each timer fires on the main looper and moves
            // the check to the background runner.
            retries++
            Handler(Looper.getMainLooper()).postDelayed({ ObservableRunner.run { ctrl?.checkUpdate(true) } }, 5000L * retries)
        }
    }
}
