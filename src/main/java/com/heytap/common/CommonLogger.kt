/*
 * Sends d, i and w through one method that first calls the optional hook and then prints to logcat
 * only when the message's level reaches the logger's threshold, with the logger's tag placed
 * before the caller's.
 */
package com.heytap.common

import android.util.Log

enum class LogLevel { LEVEL_VERBOSE, LEVEL_DEBUG, LEVEL_INFO, LEVEL_WARNING, LEVEL_ERROR }

/** Logs at or above its level to android.util.Log; its hook sees every line. */
class CommonLogger(private val level: LogLevel, private val tag: String) {

    fun interface LogHook {
        fun log(level: LogLevel, tag: String, msg: String)
    }

    @Volatile
    private var logHook: LogHook? = null

    fun setLogHook(hook: LogHook) {
        logHook = hook
    }

    fun d(tag: String, msg: String) = log(LogLevel.LEVEL_DEBUG, tag, msg)

    fun i(tag: String, msg: String) = log(LogLevel.LEVEL_INFO, tag, msg)

    fun w(tag: String, msg: String) = log(LogLevel.LEVEL_WARNING, tag, msg)

    private fun log(level: LogLevel, tag: String, msg: String) {
        logHook?.log(level, tag, msg)
        if (level >= this.level) {
            // Adding ordinal to Log.VERBOSE (2) maps the enum onto Android priorities: LEVEL_DEBUG
            // is 1 + 2 = 3 (Log.DEBUG), and LEVEL_ERROR is 4 + 2 = 6 (Log.ERROR).
            Log.println(level.ordinal + Log.VERBOSE, "${this.tag}.$tag", msg)
        }
    }
}
