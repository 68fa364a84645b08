package com.heytap.nearx.cloudconfig.observable

import java.util.concurrent.Executors

/** Runs work in order, off the main thread. */
object ObservableRunner {
    private val executor = Executors.newSingleThreadExecutor()

    fun run(runnable: Runnable) = executor.execute(runnable)
}
