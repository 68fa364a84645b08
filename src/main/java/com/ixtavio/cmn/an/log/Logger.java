/*
 * Thin static wrappers over android.util.Log.
 */
package com.ixtavio.cmn.an.log;

import android.util.Log;

public class Logger {

    public static void debug(String tag, Object... msgs) {
        StringBuilder builder = new StringBuilder();
        for (Object msg : msgs) {
            // Each part is followed by a space. Throwables become full stack traces, null prints
            // "null", and a call with no arguments logs an empty message.
            builder.append(msg instanceof Throwable ? Log.getStackTraceString((Throwable) msg) : msg).append(' ');
        }
        Log.d(tag, builder.toString());
    }

    public static void warn(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void warn(String tag, String msg, Throwable throwable) {
        Log.w(tag, msg, throwable);
    }
}
