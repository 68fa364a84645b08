/*
 * Reacts to any broadcast it is registered for; the intent itself is not inspected.
 */
package com.heytap.nearx.cloudconfig.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.heytap.nearx.cloudconfig.CloudConfigCtrl
import com.heytap.nearx.cloudconfig.datasource.LocalDataSource
import com.heytap.nearx.cloudconfig.observable.ObservableRunner

/** Checks for updates when the network comes back. */
class StateReceiver(private val ctrl: CloudConfigCtrl, private val localDataSource: LocalDataSource) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (ctrl.isNetworkAvailable()) {
            // onReceive runs on the main thread, so the check is handed to the ordered background
            // runner.
            ObservableRunner.run { ctrl.checkUpdate(true) }
        }
    }
}
